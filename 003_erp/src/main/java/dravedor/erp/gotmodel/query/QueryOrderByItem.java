/*
 * Sort item that adds an ASC/DESC direction to the shared item fields; copy() clones those through
 * copyFrom and then copies orderBy.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 排序项
 */
public class QueryOrderByItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public QueryOrderByType orderBy;

	public QueryOrderByItem copy() {
		QueryOrderByItem obj = new QueryOrderByItem();
		obj.copyFrom(this);
		obj.orderBy = orderBy;
		return obj;
	}
}
