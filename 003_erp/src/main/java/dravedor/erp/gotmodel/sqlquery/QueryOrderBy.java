/*
 * One ORDER BY entry; a null direction omits ASC/DESC and leaves the database default.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.gotmodel.query.QueryOrderByType;

import java.io.Serializable;

/**
 * 排序项
 */
public class QueryOrderBy implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String fieldName;
	public QueryOrderByType orderBy;
}
