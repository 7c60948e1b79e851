/*
 * Connector written before a condition; SQLQueryBuilder treats null as And.
 */
package dravedor.erp.gotmodel.query;

/**
 * 条件项与前一条件项的连接方式
 */
public enum QueryWhereAndOr {
	And, Or
}
