/*
 * Declares running a QueryTable as SQL, with rows returned as column-to-value maps, and previewing
 * the SQL text it generates.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.gotmodel.sqlquery.QueryTable;

import java.util.List;
import java.util.Map;

public interface UniversalViewService
{
	/**
	 * 执行SQL语句
	 */
	public List<Map<String, Object>> executeQuery(QueryTable queryTable);

	/**
	 * 预览SQL
	 */
	public String sqlPreview(QueryTable queryTable);
}
