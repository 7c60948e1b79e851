/*
 * Plain serializable condition for the table-centred SQL query; SQLQueryBuilder fills a missing
 * fieldType from the table definition, then the condition method reads fieldValue, andOr and the
 * bracket counts.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.query.QueryWhereAndOr;
import dravedor.erp.gotmodel.query.QueryWhereLeftBracket;
import dravedor.erp.gotmodel.query.QueryWhereRightBracket;

import java.io.Serializable;

/**
 * 查询条件项，值的写法见QueryConditionMethodImpl
 */
public class QueryCondition implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * A component item is written as "field.item"; only the part before the dot must exist in the
	 * table.
	 */
	public String fieldName;
	/** 字段类型；为空时取表定义中字段的类型 */
	public DravedorDataType fieldType;
	/** 条件值 */
	public String fieldValue;
	/** 与前一条件的连接方式 */
	public QueryWhereAndOr andOr;
	public QueryWhereLeftBracket leftBracket;
	public QueryWhereRightBracket rightBracket;
}
