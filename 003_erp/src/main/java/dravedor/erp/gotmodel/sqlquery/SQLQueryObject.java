/*
 * Holds one generated SQL statement together with the values for its named parameters; the
 * constructor stores both references as given and the getters return them.
 */
package dravedor.erp.gotmodel.sqlquery;

import java.util.Map;

/**
 * SQLQueryBuilder生成的SQL及其命名参数
 */
public class SQLQueryObject
{
	private String queryStatement;
	private Map<String, Object> queryParams;

	public SQLQueryObject(String queryStatement, Map<String, Object> queryParams)
	{
		this.queryStatement = queryStatement;
		this.queryParams = queryParams;
	}

	/** SQL，条件值以命名参数(:p0、:p1 ...)引用 */
	public String getQueryStatement()
	{
		return queryStatement;
	}

	/** 命名参数的值 */
	public Map<String, Object> getQueryParams()
	{
		return queryParams;
	}
}
