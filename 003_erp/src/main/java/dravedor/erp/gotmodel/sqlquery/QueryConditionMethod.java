package dravedor.erp.gotmodel.sqlquery;

import java.util.Map;

/**
 * 将一个条件项的值转换为SQL条件的方法，登记在ObjectContainer中，由SQLQueryBuilder调用
 */
public interface QueryConditionMethod
{
	/**
	 * 生成条件项的SQL条件
	 * 
	 * @param column
	 *            SQL中的列，如"t.Code"
	 * @param condition
	 *            条件项
	 * @param params
	 *            命名参数，新参数以"p"+params.size()命名后放入
	 * @return SQL条件；条件值为空、不参与查询时为null
	 */
	public String createCondition(String column, QueryCondition condition, Map<String, Object> params);
}
