/*
 * Default SQL translation of one QueryCondition into an equality or LIKE predicate with its value
 * bound as a named parameter; it mirrors the HQL version but tolerates a null type.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.Map;

/**
 * 条件值的写法(与QueryWhereMethodImpl相同)：
 * <pre>
 * ""        不参与查询
 * "''"      空值(该类型的默认值，如""、空日期)
 * "AB*"     含"*"时按LIKE匹配，"*"为任意字符
 * 其他      等于该值(按字段类型转换)
 * </pre>
 */
public class QueryConditionMethodImpl implements QueryConditionMethod
{
	@Override
	public String createCondition(String column, QueryCondition condition, Map<String, Object> params)
	{
		String value = condition.fieldValue;
		if (value == null || value.length() == 0)
			return null;

		// A null type falls back to TypeNone, so DataTypeHelper.cast is not handed a null type.
		DravedorDataType type = condition.fieldType == null ? DravedorDataType.TypeNone : condition.fieldType;
		// Adding one parameter per call keeps names unique: after p0 and p1 the next is p2.
		String paramName = "p" + params.size();
		if ("''".equals(value))
		{
			params.put(paramName, DataTypeHelper.cast(type, "", true, true));
			return String.format("%s = :%s", column, paramName);
		}
		if (value.indexOf('*') != -1)
		{
			// The wildcard value is bound as text without type conversion, so "AB*" becomes "AB%".
			params.put(paramName, value.replace('*', '%'));
			return String.format("%s LIKE :%s", column, paramName);
		}
		params.put(paramName, DataTypeHelper.cast(type, value, false, true));
		return String.format("%s = :%s", column, paramName);
	}
}
