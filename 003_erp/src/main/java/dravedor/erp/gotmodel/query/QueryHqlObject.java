/*
 * Carries a built HQL query with its parameters, filter field names, result form and the aliases
 * of the output tables. calcNames is the deprecated way of deriving result column names from a
 * QueryTable's group-by and aggregation items, group-by names first.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.tools.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryHqlObject {
	public String hql;
	public String filterField;
	public String mainTableFilterField;
	public Map<String, Object> params;
	/**
	 * 结果形式, Properties时结果为按别名取值的Map
	 */
	public QueryType queryType;
	/**
	 * 多个输出表时, 结果数组中依次对应的表别名
	 */
	List<String> outEntityAliasNames = new ArrayList<String>();
	
	/**
	 * 字段名称列表, 只取最深一层
	 */
	@Deprecated
	public List<String> names;
	/**
	 * 是否存在聚合
	 */
	@Deprecated
	public boolean isAggregate;

	@Deprecated
	public void calcNames(QueryTable qt) {
		// names stays null when the table has neither group-by nor aggregation items.
		names = null;

		if (qt.queryGroupBy != null && qt.queryGroupBy.size() > 0) {
			if (names == null)
				names = new ArrayList<String>();

			for (QueryGroupByItem qgbi : qt.queryGroupBy) {
				String name;
				// Dotted names keep only their first two segments, each passed through lowerFirst
				// and joined by a dot.
				if (qgbi.fieldName.indexOf(".") != -1) {
					String[] ss = qgbi.fieldName.split("[.]");
					name = StringHelper.lowerFirst(ss[0]) + "." + StringHelper.lowerFirst(ss[1]);
				} else {
					name = StringHelper.lowerFirst(qgbi.fieldName);
				}
				names.add(name);
			}
		}

		if (qt.queryAggregation != null && qt.queryAggregation.size() > 0) {
			if (names == null)
				names = new ArrayList<String>();
			for (QueryAggregationItem qai : qt.queryAggregation) {
				// Max of RecId and Const of RecVersion map to the fixed names "recId" and
				// "recVersion"; other items get alias-prefixed "_Aggregate_" names.
				if (qai.aggregationType == QueryAggregationType.Max && "RecId".equals(qai.fieldName)) {
					names.add("recId");
					continue;
				} 
				if (qai.aggregationType == QueryAggregationType.Const) {
					if ("RecVersion".equals(qai.fieldName)) {
						names.add("recVersion");
					} else {
						names.add(StringHelper.lowerFirst(qt.aliasName) + "_Aggregate_Const_" + qai.fieldName);
					}
					continue;
				} 

				if (qai.aggregationType == QueryAggregationType.JoinField) {
					// Dots in the joined field become underscores, so "Order.Amount" ends in
					// "_Aggregate_JoinField_Order_Amount".
					names.add(StringHelper.lowerFirst(qt.aliasName) + "_Aggregate_JoinField_" + qai.fieldName.replace('.', '_'));
					continue;
				}
				
				
				if (qai.aggregationType == QueryAggregationType.Count) {
					// The field name is left out, so two Count items on one alias give the same
					// name.
					names.add(StringHelper.lowerFirst(qt.aliasName) + "_Aggregate_Count");
					continue;
				}
				// For example, Sum on "Order.Amount" with alias "t" gives lowerFirst("t") +
				// "_Aggregate_Sum_Order_Amount".
				String name = qai.fieldName.replace('.','_');
				names.add(StringHelper.lowerFirst(qt.aliasName) + "_Aggregate_" + qai.aggregationType.toString() + "_" + name);
			}
			return;
		}
	}

	public List<String> getOutEntityAliasNames() {
		return outEntityAliasNames;
	}

}
