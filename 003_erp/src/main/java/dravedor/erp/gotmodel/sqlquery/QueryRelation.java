/*
 * Field pair joined by equality; SQLQueryBuilder puts it in an ON or EXISTS condition, never on
 * the root table.
 */
package dravedor.erp.gotmodel.sqlquery;

import java.io.Serializable;

/**
 * 连接条件：本表的fieldName = 父表的relatedFieldName
 */
public class QueryRelation implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String fieldName;
	public String relatedFieldName;
}
