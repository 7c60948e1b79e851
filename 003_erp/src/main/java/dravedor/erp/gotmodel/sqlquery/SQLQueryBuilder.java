/*
 * Builds one SQL SELECT and its named parameters from a QueryTable tree. createSQLQueryObject
 * starts a main SqlParts, and addTable walks the tree depth-first. The first table of a level
 * fills FROM and puts its predicates in WHERE. Each InnerJoin/LeftJoin child appends a JOIN whose
 * ON holds its predicates. Each ExistJoin/NotExistJoin child is built in its own SqlParts and
 * becomes an EXISTS or NOT EXISTS predicate of its parent. One params map is shared throughout, so
 * parameter numbers run across the whole tree, and every identifier passes name() before reaching
 * the SQL text.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryRelationJoinMode;
import dravedor.erp.gotmodel.query.QueryWhereAndOr;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 由万能视图的QueryTable生成SQL
 * <ul>
 * <li>表为DatabaseHelper.getTableName(tableName)，列为DatabaseHelper.getFieldName(fieldName)，均以表的别名引用；</li>
 * <li>根表的条件写在WHERE中；InnerJoin、LeftJoin的表写为INNER JOIN、LEFT JOIN，其关联字段与条件写在ON中；
 * ExistJoin、NotExistJoin的表写为EXISTS、NOT EXISTS子查询；</li>
 * <li>条件项按顺序以And/Or连接，并加上各自的括号；值为空的条件项不参与，其括号移到相邻的条件项上；</li>
 * <li>条件值都是命名参数(:p0、:p1 ...)，SQL中只有表、字段及别名的名称。</li>
 * </ul>
 */
public class SQLQueryBuilder
{
	/** 表、字段及别名的名称 */
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");

	/**
	 * The single params map threaded through every recursive call keeps p0, p1, and so on unique
	 * across the main query and its subqueries.
	 */
	public static SQLQueryObject createSQLQueryObject(QueryTable qt)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		SqlParts parts = new SqlParts(true);
		addTable(parts, qt, null, params);

		StringBuilder sql = new StringBuilder("SELECT ");
		// When neither the root nor any joined table selects fields, the query selects every
		// column of the root table through its alias.
		if (parts.fields.size() > 0)
			sql.append(StringUtils.join(parts.fields, ", "));
		else
			sql.append(aliasName(qt)).append(".*");
		sql.append(" FROM ").append(parts.from);
		// Each table's condition group is already parenthesised, so an Or inside one group cannot
		// bind to predicates of another when they are ANDed.
		if (parts.where.size() > 0)
			sql.append(" WHERE ").append(StringUtils.join(parts.where, " AND "));
		if (parts.orderBy.size() > 0)
			sql.append(" ORDER BY ").append(StringUtils.join(parts.orderBy, ", "));
		return new SQLQueryObject(sql.toString(), params);
	}

	/**
	 * 将表及其InnerJoin、LeftJoin的表加入一层查询；该层的第一个表写在FROM中，其条件写在WHERE中
	 * 
	 * @param parent
	 *            父表，根表为null
	 */
	private static void addTable(SqlParts parts, QueryTable qt, QueryTable parent, Map<String, Object> params)
	{
		String alias = aliasName(qt);
		List<String> conditions = new ArrayList<String>();
		// The root has no parent, so its relations are ignored; for a child, each relation becomes
		// child.field = parent.relatedField.
		if (parent != null && qt.queryRelations != null)
		{
			for (QueryRelation relation : qt.queryRelations)
			{
				conditions.add(String.format("%s = %s", column(alias, relation.fieldName),
						column(aliasName(parent), relation.relatedFieldName)));
			}
		}
		// This table's parameters are numbered before its children's: a root condition, then an
		// ExistJoin child's, then a LeftJoin child's get p0, p1 and p2.
		String where = createWhere(qt, alias, params);
		if (where != null)
			conditions.add("(" + where + ")");

		if (qt.queryJoins != null)
		{
			for (QueryTable join : qt.queryJoins)
			{
				// EXISTS subqueries are built before this table is written, so their predicates
				// join this table's own WHERE or ON list.
				if (join.relationJoinMode == QueryRelationJoinMode.ExistJoin
						|| join.relationJoinMode == QueryRelationJoinMode.NotExistJoin)
				{
					// A non-main SqlParts keeps the subquery's fields and ORDER BY entries out of
					// the outer query.
					SqlParts sub = new SqlParts(false);
					// qt is passed as the parent, so the subquery's first table correlates to qt
					// through its relations; its InnerJoin/LeftJoin children become joins inside
					// the subquery.
					addTable(sub, join, qt, params);
					// Produces a predicate of the form NOT EXISTS (SELECT 1 FROM <table> t1 WHERE
					// t1.Currency = t.Code).
					conditions.add(String.format("%s (SELECT 1 FROM %s%s)",
							join.relationJoinMode == QueryRelationJoinMode.NotExistJoin ? "NOT EXISTS" : "EXISTS",
							sub.from, sub.where.size() > 0 ? " WHERE " + StringUtils.join(sub.where, " AND ") : ""));
				}
			}
		}

		String table = name(DatabaseHelper.getTableName(qt.tableName)) + " " + alias;
		// An empty FROM marks the head of a level (the root or a subquery head), whose predicates
		// go to WHERE; every later table is a join.
		if (parts.from.length() == 0)
		{
			parts.from.append(table);
			parts.where.addAll(conditions);
		}
		else
		{
			// Only InnerJoin/LeftJoin children reach this branch; "1 = 1" keeps ON valid when the
			// joined table has no relations or conditions, which gives a cross join.
			parts.from.append(qt.relationJoinMode == QueryRelationJoinMode.LeftJoin ? " LEFT JOIN " : " INNER JOIN ")
					.append(table).append(" ON ")
					.append(conditions.size() > 0 ? StringUtils.join(conditions, " AND ") : "1 = 1");
		}

		// 子查询中的表只作条件
		if (parts.main)
		{
			// The default alias is the table alias, "_", then the column name, so table alias t1
			// with column Rate gives t1_Rate.
			if (qt.queryFields != null)
			{
				for (QueryField field : qt.queryFields)
				{
					String fieldAlias = field.aliasName != null ? field.aliasName
							: alias + "_" + DatabaseHelper.getFieldName(field.fieldName);
					// Custom aliases also pass name(), so an alias containing spaces or quotes
					// raises WARN.
					parts.fields.add(column(alias, field.fieldName) + " AS " + name(fieldAlias));
				}
			}
			if (qt.queryOrderBy != null)
			{
				for (QueryOrderBy item : qt.queryOrderBy)
				{
					// ORDER BY entries follow the depth-first table order, so the root's keys sort
					// before those of joined tables.
					parts.orderBy.add(column(alias, item.fieldName) + (item.orderBy == null ? "" : " " + item.orderBy.name()));
				}
			}
		}

		// Joins are appended after this table's FROM entry, so each ON clause can refer to tables
		// already written, including this parent.
		if (qt.queryJoins == null)
			return;
		for (QueryTable join : qt.queryJoins)
		{
			// None, null and EXISTS modes are skipped here; the EXISTS ones were handled above.
			if (join.relationJoinMode == QueryRelationJoinMode.InnerJoin
					|| join.relationJoinMode == QueryRelationJoinMode.LeftJoin)
				addTable(parts, join, qt, params);
		}
	}

	/**
	 * 条件项按顺序以And/Or连接，并加上各自的括号；值为空的条件项不参与，其括号移到相邻的条件项上
	 */
	private static String createWhere(QueryTable qt, String alias, Map<String, Object> params)
	{
		if (qt.queryConditions == null)
			return null;
		// The converter is fetched from ObjectContainer on every call, so whichever
		// QueryConditionMethod is registered there is the one used.
		QueryConditionMethod conditionMethod = ObjectContainer.getInstance(QueryConditionMethod.class);
		StringBuilder sb = new StringBuilder();
		// pendingLeft counts opening brackets of skipped items that still wait for a written
		// condition; pendingAndOr holds the connector for the group they open.
		int pendingLeft = 0;
		QueryWhereAndOr pendingAndOr = null;
		for (QueryCondition item : qt.queryConditions)
		{
			// A bracket enum's ordinal is its count, and null means zero.
			int left = item.leftBracket == null ? 0 : item.leftBracket.ordinal();
			int right = item.rightBracket == null ? 0 : item.rightBracket.ordinal();
			// 客户端传来的条件项可能没有字段类型
			if (item.fieldType == null && StringUtils.isNotEmpty(item.fieldValue))
				item.fieldType = getFieldType(qt.tableName, item.fieldName);
			// The type lookup above writes into the caller's condition and runs only for non-empty
			// values, so an unknown field with an empty value is skipped instead of raising WARN.
			String condition = conditionMethod.createCondition(column(alias, item.fieldName), item, params);
			if (condition == null)
			{
				// A skipped item's brackets must not vanish: its openings join the pending ones,
				// and its closings first cancel pending openings. With pendingLeft 0, left 1 and
				// right 1, nothing stays pending and no bracket is written.
				pendingLeft += left;
				int closed = Math.min(pendingLeft, right);
				pendingLeft -= closed;
				// With no openings pending, the stored connector is dropped; otherwise the first
				// skipped item's connector is kept for the group, defaulting to And.
				if (pendingLeft == 0)
					pendingAndOr = null;
				else if (pendingAndOr == null)
					pendingAndOr = item.andOr == null ? QueryWhereAndOr.And : item.andOr;
				// Closings beyond the pending openings end a group opened by an earlier written
				// condition; "(a" followed by a skipped item with right 1 becomes "(a)".
				if (sb.length() > 0)
					sb.append(StringUtils.repeat(")", right - closed));
				continue;
			}
			// A pending connector replaces the item's own: a, then a skipped And item with left 1,
			// then c with Or and right 1 gives "a AND (c)", not "a OR (c)".
			QueryWhereAndOr andOr = pendingAndOr != null ? pendingAndOr : item.andOr;
			// The first written condition gets no connector whatever its andOr; a null andOr on a
			// later one means AND.
			if (sb.length() > 0)
				sb.append(andOr == QueryWhereAndOr.Or ? " OR " : " AND ");
			sb.append(StringUtils.repeat("(", left + pendingLeft)).append(condition).append(StringUtils.repeat(")", right));
			pendingLeft = 0;
			pendingAndOr = null;
		}
		// If every item was skipped, null is returned and the caller adds no group for this table.
		return sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * 表定义中字段的类型；组件字段的项("字段.项")为TypeString
	 */
	private static DravedorDataType getFieldType(String tableName, String fieldName)
	{
		// Runs only for conditions arriving without a type; an unknown table or field raises WARN.
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		if (table == null)
			throw new ERPException(ERPExceptionType.WARN, "Table不存在:" + tableName);
		// Only the part before the first dot is checked; "Address.City" requires field Address and
		// yields TypeString.
		GOT_Table.TableField tableField = table.getTableFieldByName(fieldName.split("[.]")[0]);
		if (tableField == null)
			throw new ERPException(ERPExceptionType.WARN, String.format("Field不存在:%s.%s", tableName, fieldName));
		return fieldName.contains(".") ? DravedorDataType.TypeString : tableField.getDravedorDataType();
	}

	private static String aliasName(QueryTable qt)
	{
		// Without aliasName, the database table name serves as the alias; either way it must pass
		// name().
		return name(qt.aliasName != null ? qt.aliasName : DatabaseHelper.getTableName(qt.tableName));
	}

	private static String column(String alias, String fieldName)
	{
		// Both the alias and the converted column name appear verbatim in the SQL, joined by a
		// dot.
		return alias + "." + name(DatabaseHelper.getFieldName(fieldName));
	}

	/**
	 * 名称直接写入SQL，只允许字母、数字、"_"、"$"
	 */
	private static String name(String name)
	{
		// Rejects null and any text outside the identifier pattern, so "1abc" or "t.Code" raises
		// WARN instead of being concatenated into the SQL.
		if (name == null || !NAME.matcher(name).matches())
			throw new ERPException(ERPExceptionType.WARN, "无效的名称:" + name);
		return name;
	}

	/**
	 * 一层查询(主查询或EXISTS子查询)的各部分
	 */
	private static class SqlParts
	{
		/**
		 * main is false for EXISTS subqueries, which then fill only FROM and WHERE.
		 */
		final boolean main;
		StringBuilder from = new StringBuilder();
		List<String> where = new ArrayList<String>();
		List<String> fields = new ArrayList<String>();
		List<String> orderBy = new ArrayList<String>();

		SqlParts(boolean main)
		{
			this.main = main;
		}
	}
}
