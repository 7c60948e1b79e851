/*
 * Serves lookup-window data outside any form. doLookup turns the client's query object into HQL,
 * may add a wildcard filter, and returns one page of rows under the query's alias. doRecordRestore
 * reloads the rows the client still holds by recId, from the table named by the group alias.
 */
package dravedor.erp.gotmodel.form.formlookup;

import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryWhereItem;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 不属于某个Form的下拉窗口(GOTService.doLookup)：按客户端的QueryTable查询；
 * 结果的数据组别名为QueryTable的aliasName，恢复记录时以之为表名
 */
public class DravedorFormLookupHelper {

	public static FormDataSourceGroupResult doLookup(String fieldName, String filterFieldName, String baseFilter,
			Object queryObject, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
		QueryTable qt = QueryBuilder.getQueryTableFromObject(queryObject);
		// 含"*"的输入按通配符过滤
		if (fieldName != null && baseFilter != null && baseFilter.indexOf("*") != -1) {
			QueryWhereItem item = qt.createWhereItem(fieldName);
			item.fieldValue = baseFilter;
			item.tag = "filter";
		}
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
		result.groupAlias = qt.aliasName;
		result.aliasList = new ArrayList<String>();
		result.aliasList.add(qt.aliasName);
		// The #null# HQL marker yields an empty list without running any query.
		if ("#null#".equals(qho.hql)) {
			result.dataResult = new ArrayList<Object>();
		} else {
			result.fillResultByExecuteQuery(qho, dataPaging, startIndex, pageSize, fromFirst, false);
		}
		// Set after filling, so the response echoes the requested start index.
		result.startIndex = startIndex;
		return result;
	}

	/**
	 * 按recId重新读取下拉窗口的记录；记录已不存在时返回客户端的记录，其recVersion为"-2"
	 */
	public static FormDataSourceGroupResult doRecordRestore(FormDataSourceGroupArg arg) {
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		result.aliasList = new ArrayList<String>();
		result.aliasList.add(arg.groupAlias);
		List<Object> list = new ArrayList<Object>();
		// A count of zero or less skips the loop. Otherwise arg.arg must be a map whose values are
		// maps, each holding a recId.
		if (arg.recordCounts > 0) {
			for (Object obj : ((Map<String, Object>) arg.arg).values()) {
				Map<String, Object> map = (Map<String, Object>) obj;
				// recId is parsed from its text form with Long.valueOf; text that is not an
				// integer throws NumberFormatException.
				DravedorRecord record = DAOHelper.findByRecId(arg.groupAlias, Long.valueOf(map.get("recId").toString()));
				if (record == null) {
					// The client's own map is changed in place before it is added.
					map.put("recVersion", "-2");
					list.add(map);
				} else {
					list.add(record.castToMap());
				}
			}
		}
		result.dataResult = list;
		// The count reflects the records returned, not the incoming recordCounts.
		result.recordCounts = list.size();
		return result;
	}
}
