/*
 * Converts between the text form of values, as sent by the client or held in record maps, and the
 * Java objects used for each data type. cast and castDateTime turn text into values, and
 * castToString turns values back into text. Blank text maps to the empty date, time and date-time
 * sentinels, and those sentinels map back to empty text. castComponent and getComponentItemValue
 * reach a component data type's items through reflective set and get calls. parseDateTime is
 * shared by cast and castDateTime, so both accept the same date-time formats.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 数据类型转换：客户端/记录Map中的文本值与各数据类型的Java值互转。
 * <pre>
 * 类型          Java值                 文本
 * String/Clob   String                 原样
 * Long          Long                   "123"
 * Decimal       BigDecimal             "12.50"
 * Date          java.sql.Date          "yyyy-MM-dd"
 * Time          java.sql.Time          "HH:mm:ss"
 * DateTime      java.sql.Timestamp     "yyyy-MM-dd HH:mm:ss"（也接受xsd:dateTime，如"2024-01-02T08:30:00"）
 * Boolean       Boolean                "true"/"false"（不区分大小写）
 * Enum          Integer                枚举项的Value，如"1"
 * </pre>
 * 空日期、空时间、空日期时间为SysDateHelper.dateNull()、SysTimeHelper.timeNull()、SysDateTimeHelper.dateTimeNull()，
 * 其文本为""。
 */
public class DataTypeHelper {

	/**
	 * 将文本值转换为数据类型对应的Java值
	 *
	 * @param dataType 数据类型；TypeNone时原样返回
	 * @param value 文本值
	 * @param useDefaultValue 值为null或空白时：true返回该类型的默认值（""、0、0、空日期、空时间、空日期时间、false、0），
	 *            false返回null（String类型只有null才返回null）
	 * @param throwException 无法转换的值：true抛出ERPException，false返回null
	 */
	public static Object cast(DravedorDataType dataType, String value, boolean useDefaultValue, boolean throwException) {
		// TypeNone skips every check, so even null or untrimmed text is returned unchanged.
		if (dataType == DravedorDataType.TypeNone) {
			return value;
		}

		// String and Clob keep whitespace: "  " comes back as "  ", not as a default. Only null is
		// replaced.
		if (dataType == DravedorDataType.TypeString || dataType == DravedorDataType.TypeClob) {
			if (value == null) {
				return useDefaultValue ? "" : null;
			}
			return value;
		}

		// For every other type, null, empty and whitespace-only text are all treated as missing.
		if (StringUtils.isBlank(value)) {
			return useDefaultValue ? getDefaultValue(dataType) : null;
		}

		// Trimmed so that " 12.50 " parses as BigDecimal 12.50. The untrimmed value is the one
		// quoted in the error message.
		String text = value.trim();
		try {
			switch (dataType) {
			case TypeLong:
				return Long.valueOf(text);
			case TypeDecimal:
				return new BigDecimal(text);
			case TypeDate:
				return Date.valueOf(text);
			case TypeTime:
				return Time.valueOf(text);
			case TypeDateTime:
				return parseDateTime(text);
			case TypeBoolean:
				if ("true".equalsIgnoreCase(text)) {
					return Boolean.TRUE;
				}
				if ("false".equalsIgnoreCase(text)) {
					return Boolean.FALSE;
				}
				// Any other text, such as "yes" or "1", is rejected through the same
				// IllegalArgumentException path as a bad number.
				throw new IllegalArgumentException(text);
			case TypeEnum:
				return Integer.valueOf(text);
			default:
				throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型%s不支持由文本转换", dataType.getValue()));
			}
		} catch (IllegalArgumentException | DateTimeException e) {
			if (throwException) {
				throw new ERPException(ERPExceptionType.WARN, String.format("无效的%s类型值【%s】", dataType.getValue(), value), e);
			}
			return null;
		}
	}

	/**
	 * 将数据类型对应的Java值转换为文本，cast的逆操作；null、空日期、空时间、空日期时间为""
	 */
	public static String castToString(DravedorDataType dataType, Object value) {
		if (value == null) {
			return "";
		}

		switch (dataType) {
		case TypeDate:
			// Compared with == against the sentinel returned by dateNull, not by value; the same
			// holds for the time and date-time cases below.
			if (value == SysDateHelper.dateNull()) {
				return "";
			}
			return DateFormatUtils.format((java.util.Date) value, "yyyy-MM-dd");
		case TypeTime:
			if (value == SysTimeHelper.timeNull()) {
				return "";
			}
			return DateFormatUtils.format((java.util.Date) value, "HH:mm:ss");
		case TypeDateTime:
			if (value == SysDateTimeHelper.dateTimeNull()) {
				return "";
			}
			return DateFormatUtils.format((java.util.Date) value, "yyyy-MM-dd HH:mm:ss");
		case TypeDecimal:
			// toPlainString avoids exponent form, so new BigDecimal("1E+3") becomes "1000".
			return ((BigDecimal) value).toPlainString();
		default:
			// Long, Boolean, Integer and String values use toString, the inverse of the parsing in
			// cast.
			return value.toString();
		}
	}

	/**
	 * 由各数组项的值构造组合数据类型对象
	 *
	 * @param componentDataTypeName 组合数据类型(GOT DataType)名称
	 * @param arrayItemValues key为数组项名，value为数组项的值
	 * @return DataType_&lt;名称&gt;类的实例，各数组项以set&lt;数组项名&gt;(String)赋值
	 */
	public static Object castComponent(String componentDataTypeName, Map<String, String> arrayItemValues) {
		// 与LayeredGOTEntityManager.getComponentDataType相同：按名称定位层中的DataType类并创建实例
		Class<?> dataTypeClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.DataType,
				componentDataTypeName);
		// The class is located by name through LayerClassLocator. The new instance must be a
		// DravedorComponent or the cast fails.
		DravedorComponent component = (DravedorComponent) ObjectContainer.newLayeredInstance(dataTypeClass);
		for (Map.Entry<String, String> arrayItemValue : arrayItemValues.entrySet()) {
			try {
				// Only a public method named set plus the item name, taking one String, is found;
				// for item Amount that is setAmount(String). A missing setter, or one that throws,
				// stops the loop with an ERPException.
				Method setter = component.getClass().getMethod("set" + arrayItemValue.getKey(), String.class);
				setter.invoke(component, arrayItemValue.getValue());
			} catch (Exception e) {
				throw new ERPException(String.format("设置组合数据类型【%s】数组项【%s】的值出错", componentDataTypeName,
						arrayItemValue.getKey()), e);
			}
		}
		return component;
	}

	/**
	 * 取组合数据类型对象某个数组项的值（get&lt;数组项名&gt;）
	 */
	public static Object getComponentItemValue(DravedorComponent component, String arrayItemName) {
		try {
			// For item Amount this calls the public no-argument getAmount(). The result is
			// returned as it is, not converted to text.
			Method getter = component.getClass().getMethod("get" + arrayItemName);
			return getter.invoke(component);
		} catch (Exception e) {
			throw new ERPException(String.format("获取组合数据类型【%s】数组项【%s】的值出错", component.getClass().getName(),
					arrayItemName), e);
		}
	}

	/**
	 * 转换成日期时间类型
	 *
	 * @param value "yyyy-MM-dd HH:mm:ss[.f]"或xsd:dateTime（"yyyy-MM-ddTHH:mm:ss[.f][时区]"）；空白时为空日期时间
	 */
	public static Timestamp castDateTime(String value) {
		// Unlike cast, there are no flags: blank text always yields the empty date-time, and
		// invalid text always throws a WARN ERPException.
		if (StringUtils.isBlank(value)) {
			return SysDateTimeHelper.dateTimeNull();
		}
		try {
			return parseDateTime(value.trim());
		} catch (IllegalArgumentException | DateTimeException e) {
			throw new ERPException(ERPExceptionType.WARN, String.format("无效的DateTime类型值【%s】", value), e);
		}
	}

	private static Timestamp parseDateTime(String text) {
		// Text without a T must fit Timestamp.valueOf: a date, a space, hours:minutes:seconds and
		// an optional fraction. Any text containing a T goes to the ISO parser instead.
		if (text.indexOf('T') < 0) {
			return Timestamp.valueOf(text);
		}
		// xsd:dateTime；没有时区时按服务器时区
		TemporalAccessor dateTime = DateTimeFormatter.ISO_DATE_TIME.parse(text);
		// With an offset such as +08:00, the instant is kept and the Timestamp shows it in the JVM
		// time zone.
		if (dateTime.isSupported(ChronoField.OFFSET_SECONDS)) {
			return Timestamp.from(ZonedDateTime.from(dateTime).toInstant());
		}
		return Timestamp.valueOf(LocalDateTime.from(dateTime));
	}

	/**
	 * Types not listed here, including String and Clob, return null, but cast handles those types
	 * before this method is reached.
	 */
	private static Object getDefaultValue(DravedorDataType dataType) {
		switch (dataType) {
		case TypeLong:
			return Long.valueOf(0);
		case TypeDecimal:
			return BigDecimal.ZERO;
		case TypeDate:
			return SysDateHelper.dateNull();
		case TypeTime:
			return SysTimeHelper.timeNull();
		case TypeDateTime:
			return SysDateTimeHelper.dateTimeNull();
		case TypeBoolean:
			return Boolean.FALSE;
		case TypeEnum:
			return Integer.valueOf(0);
		default:
			return null;
		}
	}
}
