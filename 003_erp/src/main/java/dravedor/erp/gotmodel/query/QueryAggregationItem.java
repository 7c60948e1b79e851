/*
 * One aggregate column of a query.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 统计项。Const时取constValue作为常量列，JoinField时取字段值并加入分组
 */
public class QueryAggregationItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public QueryAggregationType aggregationType;
	/** Const的常量值 */
	public Object constValue;

	/**
	 * copyFrom fills the base fields; the alias and this class's own fields are then assigned
	 * directly, so constValue is shared by reference.
	 */
	public QueryAggregationItem copy() {
		QueryAggregationItem obj = new QueryAggregationItem();
		obj.copyFrom(this);
		obj.aliasName = aliasName;
		obj.aggregationType = aggregationType;
		obj.constValue = constValue;
		return obj;
	}
}
