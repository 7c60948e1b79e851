/*
 * One selected column; SQLQueryBuilder emits it as alias.column AS alias, defaulting the alias to
 * tableAlias_column when aliasName is null.
 */
package dravedor.erp.gotmodel.sqlquery;

import java.io.Serializable;

/**
 * 查询结果的列
 */
public class QueryField implements Serializable
{
	private static final long serialVersionUID = 1L;
	/** 字段名称，组件字段为"字段.项"，列名为DatabaseHelper.getFieldName(fieldName) */
	public String fieldName;
	/** 结果中的别名；为空时为"表别名_列名" */
	public String aliasName;
}
