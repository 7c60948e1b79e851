/*
 * Selects the shape of query results: record objects or alias-keyed value maps.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询结果的形式：Records为记录对象(多个输出表时为记录对象数组)，Properties为按别名取值的Map
 */
public enum QueryType {
	Records, Properties
}
