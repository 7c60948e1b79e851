/*
 * Turns a QueryTable into SQL through SQLQueryBuilder and either runs it through DAOHelper or
 * returns the statement text.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.gotmodel.sqlquery.QueryTable;
import dravedor.erp.gotmodel.sqlquery.SQLQueryBuilder;
import dravedor.erp.gotmodel.sqlquery.SQLQueryObject;
import dravedor.erp.gotmodel.table.DAOHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 服务实现
public class UniversalViewServiceImpl implements UniversalViewService
{
	@Override
	public List<Map<String, Object>> executeQuery(QueryTable queryTable)
	{
		SQLQueryObject queryObject = SQLQueryBuilder.createSQLQueryObject(queryTable);
		String sql = queryObject.getQueryStatement();
		Map<String, Object> params = queryObject.getQueryParams();

		// Rows start at offset 0 and are capped at DAOHelper.getMaxListSize(); a null result
		// becomes an empty list, so callers never get null.
		List<Map<String, Object>> dataResult = DAOHelper.sqlQueryToListAliasMap(sql, params, 0,
				DAOHelper.getMaxListSize());
		if (dataResult == null)
			dataResult = new ArrayList<>();

		return dataResult;
	}

	@Override
	public String sqlPreview(QueryTable queryTable)
	{
		SQLQueryObject queryObject = SQLQueryBuilder.createSQLQueryObject(queryTable);
		// Only the statement is returned; the bound parameters are left out of the preview.
		String sql = queryObject.getQueryStatement();
		return sql;
	}
}
