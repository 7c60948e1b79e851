/*
 * fastjson serializer for BigDecimal values that writes null for a null value.
 */
package dravedor.erp.framework.web;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;

/**
 * 小数按其数值写出，去掉末尾多余的0，且不用科学计数法。
 */
public class DecimalSerializer implements ObjectSerializer {

	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
		if (object == null) {
			serializer.out.writeNull();
		} else {
			// The text is written unquoted, so it appears as a JSON number. Example: 12.500
			// becomes 12.5, and 1E+3 becomes 1000.
			serializer.out.write(((BigDecimal) object).stripTrailingZeros().toPlainString());
		}
	}
}
