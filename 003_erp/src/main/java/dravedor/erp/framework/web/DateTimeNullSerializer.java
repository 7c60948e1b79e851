/*
 * fastjson serializer that ignores the value it is given and always writes the JSON literal null,
 * for whichever types it is registered against.
 */
package dravedor.erp.framework.web;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.lang.reflect.Type;

/**
 * 日期、时间、日期时间的空值（SysDateHelper.dateNull()等）写作null。
 */
public class DateTimeNullSerializer implements ObjectSerializer {

	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
		serializer.out.writeNull();
	}
}
