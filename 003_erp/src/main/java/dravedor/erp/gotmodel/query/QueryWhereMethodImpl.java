/*
 * Default translation of one where item into an HQL equality or LIKE predicate, binding its value
 * as a new named parameter in the caller's map.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.gotmodel.datatype.DataTypeHelper;

import java.util.Map;

/**
 * 条件值的写法：
 * <pre>
 * ""        不参与查询
 * "''"      空值(该类型的默认值，如""、空日期)
 * "AB*"     含"*"时按LIKE匹配，"*"为任意字符
 * 其他      等于该值(按字段类型转换)
 * </pre>
 */
public class QueryWhereMethodImpl implements QueryWhereMethod {

	@Override
	public String createCondition(String fieldPath, QueryWhereItem item, Map<String, Object> params) {
		String value = item.fieldValue;
		if (value == null || value.length() == 0) {
			return null;
		}
		// Naming by map size yields p0, p1, and so on while every parameter is added this way;
		// with two already present the new one is p2.
		String paramName = "p" + params.size();
		if ("''".equals(value)) {
			params.put(paramName, DataTypeHelper.cast(item.fieldType, "", true, true));
			return String.format("%s = :%s", fieldPath, paramName);
		}
		if (value.indexOf('*') != -1) {
			// Only the wildcard is rewritten and no type conversion happens, so "AB*" binds the
			// text "AB%" even for non-string fields.
			params.put(paramName, value.replace('*', '%'));
			return String.format("%s LIKE :%s", fieldPath, paramName);
		}
		params.put(paramName, DataTypeHelper.cast(item.fieldType, value, false, true));
		return String.format("%s = :%s", fieldPath, paramName);
	}
}
