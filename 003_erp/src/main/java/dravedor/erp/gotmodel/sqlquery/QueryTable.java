package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.gotmodel.query.QueryRelationJoinMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 万能视图的查询对象：以一个表为中心，由SQLQueryBuilder生成SQL
 * <pre>
 * SELECT t.Code AS Code, t1.Rate AS t1_Rate FROM Currency t
 *  LEFT JOIN ExchangeRate t1 ON t1.Currency = t.Code AND (t1.Rate = :p1)
 *  WHERE (t.Code LIKE :p0) ORDER BY t.Code ASC
 * </pre>
 */
public class QueryTable implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 表名称(GOT中的表名)，数据库表名为DatabaseHelper.getTableName(tableName) */
	public String tableName;
	/** SQL中表的别名 */
	public String aliasName;
	/** 查询结果的列 */
	public List<QueryField> queryFields = new ArrayList<QueryField>();
	/** 查询条件 */
	public List<QueryCondition> queryConditions = new ArrayList<QueryCondition>();
	/** 排序 */
	public List<QueryOrderBy> queryOrderBy = new ArrayList<QueryOrderBy>();
	/** 连接的表 */
	public List<QueryTable> queryJoins = new ArrayList<QueryTable>();
	/** 与父表的关联字段 */
	public List<QueryRelation> queryRelations = new ArrayList<QueryRelation>();
	/** 与父表的连接方式：InnerJoin、LeftJoin，ExistJoin、NotExistJoin为EXISTS、NOT EXISTS子查询，None不参与 */
	public QueryRelationJoinMode relationJoinMode;
}
