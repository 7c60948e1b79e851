/*
 * Checks DataTypeHelper in both directions: cast turns text into the value of a DravedorDataType,
 * and castToString turns a value back into text. In the cast calls, the third argument decides
 * what null or blank text gives: the type's default (true) or null (false). The fourth decides
 * what unreadable text gives: an ERPException (true) or null (false). The empty date, time and
 * date-time values are shared instances from the Sys*Helper classes, and castToString writes them
 * as empty text. This lets the last test feed each written value back through cast and get the
 * same value.
 */
package dravedor.erp.gotmodel.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/**
 * 数据类型转换：文本到各类型的值（客户端输入、记录Map、报表参数），值到文本（发给客户端、拼查询条件）。
 */
class DataTypeHelperTest {

	@Test
	void textIsCastToTheValueOfEachType() {
		// String is the one type whose text is kept as given: the spaces around " a b " survive.
		// The false in the third place does not matter, since the text is not empty.
		assertEquals(" a b ", DataTypeHelper.cast(DravedorDataType.TypeString, " a b ", false, true));
		// Other types trim first, so " 42" becomes the Long 42 rather than an error.
		assertEquals(42L, DataTypeHelper.cast(DravedorDataType.TypeLong, " 42", true, true));
		// assertEquals on BigDecimal also compares scale, so "12.50" must come back with scale 2,
		// not as 12.5.
		assertEquals(new BigDecimal("12.50"), DataTypeHelper.cast(DravedorDataType.TypeDecimal, "12.50", true, true));
		assertEquals(Date.valueOf("2024-03-05"), DataTypeHelper.cast(DravedorDataType.TypeDate, "2024-03-05", true, true));
		assertEquals(Time.valueOf("08:30:15"), DataTypeHelper.cast(DravedorDataType.TypeTime, "08:30:15", true, true));
		assertEquals(Timestamp.valueOf("2024-03-05 08:30:15"),
				DataTypeHelper.cast(DravedorDataType.TypeDateTime, "2024-03-05 08:30:15", true, true));
		// Timestamp.toString()的形式（记录Map中的值）与xsd:dateTime
		assertEquals(Timestamp.valueOf("2024-03-05 08:30:15"),
				DataTypeHelper.cast(DravedorDataType.TypeDateTime, "2024-03-05 08:30:15.0", true, true));
		// The xsd:dateTime form with a T separator is read by SysDateTimeHelper.valueOf as the
		// same local time as the space-separated form.
		assertEquals(Timestamp.valueOf("2024-03-05 08:30:15"), SysDateTimeHelper.valueOf("2024-03-05T08:30:15"));
		// With an offset such as Z, castDateTime reads the text as an instant, so the expected
		// Timestamp is built from Instant.parse rather than from a local-time string.
		assertEquals(Timestamp.from(Instant.parse("2024-03-05T00:30:15Z")), DataTypeHelper.castDateTime("2024-03-05T00:30:15Z"));
		assertEquals(Boolean.TRUE, DataTypeHelper.cast(DravedorDataType.TypeBoolean, "TRUE", true, true));
		assertEquals(Boolean.FALSE, DataTypeHelper.cast(DravedorDataType.TypeBoolean, "false", true, true));
		// An enum value is cast from its numeric text to an Integer; an item name such as "Open"
		// is refused further down.
		assertEquals(2, DataTypeHelper.cast(DravedorDataType.TypeEnum, "2", true, true));
		// 报表参数类型未知时原样返回
		assertEquals("x", DataTypeHelper.cast(DravedorDataType.getEnum("Unknown"), "x", true, true));
	}

	@Test
	void emptyTextGivesTheTypeDefaultOrNull() {
		// Blank text counts as empty for every non-string type, so null, "" and "  " each take the
		// same path.
		for (String empty : new String[] { null, "", "  " }) {
			assertEquals(0L, DataTypeHelper.cast(DravedorDataType.TypeLong, empty, true, true));
			assertEquals(BigDecimal.ZERO, DataTypeHelper.cast(DravedorDataType.TypeDecimal, empty, true, true));
			// assertSame, not assertEquals: the default must be the shared instance that
			// dateNull() returns, not merely an equal value.
			assertSame(SysDateHelper.dateNull(), DataTypeHelper.cast(DravedorDataType.TypeDate, empty, true, true));
			assertSame(SysTimeHelper.timeNull(), DataTypeHelper.cast(DravedorDataType.TypeTime, empty, true, true));
			assertSame(SysDateTimeHelper.dateTimeNull(), DataTypeHelper.cast(DravedorDataType.TypeDateTime, empty, true, true));
			// Boolean and enum defaults are false and 0.
			assertEquals(Boolean.FALSE, DataTypeHelper.cast(DravedorDataType.TypeBoolean, empty, true, true));
			assertEquals(0, DataTypeHelper.cast(DravedorDataType.TypeEnum, empty, true, true));

			for (DravedorDataType type : new DravedorDataType[] { DravedorDataType.TypeLong, DravedorDataType.TypeDecimal,
					DravedorDataType.TypeDate, DravedorDataType.TypeTime, DravedorDataType.TypeDateTime,
					DravedorDataType.TypeBoolean, DravedorDataType.TypeEnum }) {
				// With false in the third place, every one of these types gives null instead;
				// type.name() labels the failing type in the message.
				assertNull(DataTypeHelper.cast(type, empty, false, true), type.name());
			}
		}
		// 字符串：空字符串是值，只有null按默认值处理
		assertEquals("", DataTypeHelper.cast(DravedorDataType.TypeString, "", false, true));
		// For strings, null is the only empty case: with true it becomes "", with false it stays
		// null, and "" stays "" either way.
		assertEquals("", DataTypeHelper.cast(DravedorDataType.TypeString, null, true, true));
		assertNull(DataTypeHelper.cast(DravedorDataType.TypeString, null, false, true));
		// castDateTime treats "" as empty and returns the same shared instance that cast does.
		assertSame(SysDateTimeHelper.dateTimeNull(), DataTypeHelper.castDateTime(""));
	}

	@Test
	void aBadValueIsRefusedOrGivesNull() {
		// With true in the fourth place, unreadable text raises ERPException: "12a" has a trailing
		// letter and "1,5" uses a comma as the decimal mark. Month 13 and hour 25 are out of
		// range, "8h" is not hh:mm:ss, "yes" is not true or false, and "Open" is a name where an
		// enum needs a number.
		assertThrows(ERPException.class, () -> DataTypeHelper.cast(DravedorDataType.TypeLong, "12a", false, true));
		assertThrows(ERPException.class, () -> DataTypeHelper.cast(DravedorDataType.TypeDecimal, "1,5", false, true));
		assertThrows(ERPException.class, () -> DataTypeHelper.cast(DravedorDataType.TypeDate, "2024-13-01", false, true));
		assertThrows(ERPException.class, () -> DataTypeHelper.cast(DravedorDataType.TypeTime, "8h", false, true));
		assertThrows(ERPException.class, () -> DataTypeHelper.cast(DravedorDataType.TypeBoolean, "yes", false, true));
		assertThrows(ERPException.class, () -> DataTypeHelper.cast(DravedorDataType.TypeEnum, "Open", false, true));
		assertThrows(ERPException.class, () -> DataTypeHelper.castDateTime("2024-03-05T25:00:00"));
		// With false in the fourth place, the same "12a" gives null instead of an exception, even
		// though the third argument is true.
		assertNull(DataTypeHelper.cast(DravedorDataType.TypeLong, "12a", true, false));
	}

	@Test
	void valuesAreWrittenAsTextThatCastsBack() {
		// null and the shared empty instances all write as "", the text that cast turns back into
		// the type default.
		assertEquals("", DataTypeHelper.castToString(DravedorDataType.TypeLong, null));
		assertEquals("", DataTypeHelper.castToString(DravedorDataType.TypeDate, SysDateHelper.dateNull()));
		assertEquals("", DataTypeHelper.castToString(DravedorDataType.TypeTime, SysTimeHelper.timeNull()));
		assertEquals("", DataTypeHelper.castToString(DravedorDataType.TypeDateTime, SysDateTimeHelper.dateTimeNull()));

		assertEquals("2024-03-05", DataTypeHelper.castToString(DravedorDataType.TypeDate, Date.valueOf("2024-03-05")));
		assertEquals("08:30:15", DataTypeHelper.castToString(DravedorDataType.TypeTime, Time.valueOf("08:30:15")));
		// Date-time text is cut to whole seconds: the .25 of a second is dropped.
		assertEquals("2024-03-05 08:30:15",
				DataTypeHelper.castToString(DravedorDataType.TypeDateTime, Timestamp.valueOf("2024-03-05 08:30:15.25")));
		// java.util.Date值按调用方给定的类型取日期或时间部分
		java.util.Date utilDate = Timestamp.valueOf("2024-03-05 08:30:15");
		// A plain java.util.Date, not a java.sql subtype, is written according to the type passed
		// in. TypeDate keeps 2024-03-05, and TypeTime keeps 08:30:15 of the same instant.
		assertEquals("2024-03-05", DataTypeHelper.castToString(DravedorDataType.TypeDate, new java.util.Date(utilDate.getTime())));
		assertEquals("08:30:15", DataTypeHelper.castToString(DravedorDataType.TypeTime, new java.util.Date(utilDate.getTime())));
		// Decimals are written in plain notation: 1E+3 becomes "1000", not "1E+3".
		assertEquals("1000", DataTypeHelper.castToString(DravedorDataType.TypeDecimal, new BigDecimal("1E+3")));
		assertEquals("7", DataTypeHelper.castToString(DravedorDataType.TypeLong, 7L));
		assertEquals("true", DataTypeHelper.castToString(DravedorDataType.TypeBoolean, true));
		assertEquals("3", DataTypeHelper.castToString(DravedorDataType.TypeEnum, 3));

		// One sample per type for the round trip; -0.125 has scale 3, which must survive because
		// BigDecimal.equals compares scale.
		Object[][] values = { { DravedorDataType.TypeString, "abc" }, { DravedorDataType.TypeLong, 42L },
				{ DravedorDataType.TypeDecimal, new BigDecimal("-0.125") }, { DravedorDataType.TypeDate, Date.valueOf("1999-12-31") },
				{ DravedorDataType.TypeTime, Time.valueOf("23:59:59") },
				{ DravedorDataType.TypeDateTime, Timestamp.valueOf("2000-01-01 00:00:01") },
				{ DravedorDataType.TypeBoolean, Boolean.TRUE }, { DravedorDataType.TypeEnum, 5 } };
		for (Object[] value : values) {
			DravedorDataType type = (DravedorDataType) value[0];
			// Writes each value with castToString, reads it back with cast (default on empty,
			// exception on bad text) and expects an equal value.
			assertEquals(value[1], DataTypeHelper.cast(type, DataTypeHelper.castToString(type, value[1]), true, true), type.name());
		}
	}
}
