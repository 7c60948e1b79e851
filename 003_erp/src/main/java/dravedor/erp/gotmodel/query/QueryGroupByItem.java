/*
 * Group-by item that adds no state of its own; copy() duplicates the shared item fields through
 * copyFrom and then sets aliasName explicitly.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 分组项
 */
public class QueryGroupByItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public QueryGroupByItem copy() {
		QueryGroupByItem obj = new QueryGroupByItem();
		obj.copyFrom(this);
		obj.aliasName = aliasName;
		return obj;
	}
}
