/*
 * Aggregation kinds a query can apply to a field; Distinct is deprecated.
 */
package dravedor.erp.gotmodel.query;

public enum QueryAggregationType {
	Sum, Avg, Max, Min, Count, @Deprecated Distinct, Const, JoinField

}
