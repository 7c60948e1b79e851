/*
 * SQLQueryBuilder writes InnerJoin/LeftJoin children as joins and ExistJoin/NotExistJoin as
 * subqueries; None or null children are skipped.
 */
package dravedor.erp.gotmodel.query;

/**
 * 连接方式，名称与GOT_Property_JoinType相同；None为不参与连接
 */
public enum QueryRelationJoinMode {
	None, InnerJoin, LeftJoin, ExistJoin, NotExistJoin
}
