/*
 * Sort direction; SQLQueryBuilder appends name() verbatim after the ORDER BY column.
 */
package dravedor.erp.gotmodel.query;

/**
 * 排序方式，名称与GOT_Property_SortOrder相同，并直接写入HQL
 */
public enum QueryOrderByType {
	ASC, DESC
}
