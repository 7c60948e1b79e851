package dravedor.erp.gotmodel.query;

import java.util.Map;

/**
 * 将一个条件项的值转换为HQL条件的方法，登记在ObjectContainer中，由QueryBuilder调用
 */
public interface QueryWhereMethod {

	/**
	 * 生成条件项的HQL条件
	 * 
	 * @param fieldPath
	 *            HQL中的字段，如"Currency.Code"
	 * @param item
	 *            条件项
	 * @param params
	 *            命名参数，新参数以"p"+params.size()命名后放入
	 * @return HQL条件；条件值为空、不参与查询时为null
	 */
	public String createCondition(String fieldPath, QueryWhereItem item, Map<String, Object> params);
}
