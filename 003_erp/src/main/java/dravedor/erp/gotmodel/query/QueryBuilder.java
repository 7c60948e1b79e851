/*
 * Turns a QueryTable tree into HQL text plus named parameters. createQueryHqlObject calls
 * addTable, which adds this table's FROM entry, relation and WHERE conditions, output alias,
 * projections and ordering to an HqlParts collector, then recurses into the joins. EXISTS and NOT
 * EXISTS joins get their own HqlParts, whose FROM and WHERE become a subquery. Parameters are
 * named p0, p1 and so on from the size of one shared map. An empty relation value cuts the whole
 * build short to the #null# marker.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.alibaba.fastjson.JSON;

/**
 * 由QueryTable生成HQL
 * <pre>
 * SELECT Currency, t_1 FROM Currency Currency, ExchangeRate t_1
 *  WHERE t_1.Currency = Currency.Code AND (Currency.Code LIKE :p0 OR Currency.Name = :p1)
 *  AND NOT EXISTS (SELECT t_2.RecId FROM X t_2 WHERE t_2.Code = Currency.Code)
 *  ORDER BY Currency.Code ASC
 * </pre>
 * 表在HQL中的别名即QueryTable的aliasName；根表及输出(output)的InnerJoin、LeftJoin表为结果，
 * ExistJoin、NotExistJoin写为EXISTS、NOT EXISTS子查询。
 * 有分组、统计或查询字段时只取这些列，结果为按别名取值的Map(queryType为Properties)。
 * 没有需要执行的查询时(临时表，或关联字段的值为空)，hql为"#null#"。
 * LeftJoin：HQL只能沿映射的关联外连接，而表之间没有映射关联，故LeftJoin与InnerJoin同样连接，
 * 没有对应记录的行不会返回。
 */
public class QueryBuilder {

	/**
	 * Used both as the returned "no query" HQL and, internally, as the signal that a relation
	 * value was empty.
	 */
	private static final String NULL_HQL = "#null#";

	/**
	 * 取QueryTable，obj可以是QueryTable，或客户端传来的QueryTable的JSON对象(Map)、JSON文本
	 */
	public static QueryTable getQueryTableFromObject(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof QueryTable) {
			return (QueryTable) obj;
		}
		// Maps and other objects are round-tripped through JSON text to bind them to QueryTable.
		String json = obj instanceof String ? (String) obj : JSON.toJSONString(obj);
		return JSON.parseObject(json, QueryTable.class);
	}

	public static QueryHqlObject createQueryHqlObject(QueryTable qt) {
		if (qt == null) {
			return null;
		}
		QueryHqlObject qho = new QueryHqlObject();
		// One map is shared by every recursion level, subqueries included, so parameter names stay
		// unique across the whole statement.
		qho.params = new HashMap<String, Object>();
		HqlParts parts = new HqlParts(true);
		// 临时表不在数据库中
		if (qt.isTempTable || !addTable(parts, qt, null, true, qho.params)) {
			// Parameters added before a failure are cleared, so a #null# result never carries
			// parameters.
			qho.hql = NULL_HQL;
			qho.params.clear();
			return qho;
		}

		StringBuilder hql = new StringBuilder("SELECT ");
		if (parts.distinct) {
			hql.append("DISTINCT ");
		}
		// Projections take priority: once any group, aggregate or field column exists, the entity
		// aliases are not selected.
		if (parts.projections.size() > 0) {
			hql.append(StringUtils.join(parts.projections, ", "));
			qho.queryType = QueryType.Properties;
			qho.names = parts.names;
			qho.isAggregate = parts.aggregate;
		} else {
			hql.append(StringUtils.join(parts.entityAliases, ", "));
			qho.queryType = QueryType.Records;
			// 多个输出表时结果为记录数组
			if (parts.entityAliases.size() > 1) {
				// With a single output table this list stays empty and the result is a plain
				// record list.
				qho.outEntityAliasNames.addAll(parts.entityAliases);
			}
		}
		hql.append(" FROM ").append(StringUtils.join(parts.from, ", "));
		if (parts.where.size() > 0) {
			hql.append(" WHERE ").append(StringUtils.join(parts.where, " AND "));
		}
		if (parts.groupBy.size() > 0) {
			hql.append(" GROUP BY ").append(StringUtils.join(parts.groupBy, ", "));
		}
		if (parts.orderBy.size() > 0) {
			hql.append(" ORDER BY ").append(StringUtils.join(parts.orderBy, ", "));
		}
		qho.hql = hql.toString();
		return qho;
	}

	/**
	 * 将表及其连接表加入查询
	 * 
	 * @param parent
	 *            本查询中的父表，根表为null
	 * @param output
	 *            表是否作为结果返回
	 * @return false：没有需要执行的查询
	 */
	private static boolean addTable(HqlParts parts, QueryTable qt, QueryTable parent, boolean output,
			Map<String, Object> params) {
		// The mapped entity name is aliased with aliasName, and conditions and ordering refer to
		// that alias, so aliases must be unique across the tree.
		parts.from.add(MappingUtils.getMappingEntityName(qt.tableName) + " " + qt.aliasName);

		if (qt.queryRelations != null) {
			for (QueryRelationItem ri : qt.queryRelations) {
				String condition = createRelation(qt, parent, ri, params);
				// An empty relation value means no row can match, so the build stops at once.
				if (NULL_HQL.equals(condition)) {
					return false;
				}
				if (condition != null) {
					parts.where.add(condition);
				}
			}
		}

		String where = createWhere(qt, params);
		if (where != null) {
			parts.where.add("(" + where + ")");
		}

		// 子查询中的表只作条件
		if (parts.main) {
			// In a subquery only FROM and WHERE are used, so aliases, projections and ordering are
			// skipped.
			if (output) {
				parts.entityAliases.add(qt.aliasName);
			}
			addProjection(parts, qt);
			if (qt.queryOrderBy != null) {
				for (QueryOrderByItem item : qt.queryOrderBy) {
					// A null direction adds no keyword, leaving HQL's default ascending order.
					parts.orderBy.add(qt.aliasName + "." + checkFieldName(item.fieldName)
							+ (item.orderBy == null ? "" : " " + item.orderBy.name()));
				}
			}
		}

		if (qt.queryJoins == null) {
			return true;
		}
		for (QueryTable join : qt.queryJoins) {
			// A temp table, or a join with no mode or the None mode, is skipped together with all
			// of its own joins.
			if (join.isTempTable || join.relationJoinMode == null
					|| join.relationJoinMode == QueryRelationJoinMode.None) {
				continue;
			}
			if (join.relationJoinMode == QueryRelationJoinMode.InnerJoin
					|| join.relationJoinMode == QueryRelationJoinMode.LeftJoin) {
				// A join is output only if its parent is output and it is marked output, so a
				// non-output ancestor hides its whole branch.
				boolean joinOutput = output && join.output;
				// 不返回的1对多连接会使父表记录重复
				if (parts.main && !joinOutput && join.relation1N == QueryRelation1N.OneToMany) {
					// Example: Customer with a non-output one-to-many join to Orders would
					// otherwise return each customer once per order.
					parts.distinct = true;
				}
				if (!addTable(parts, join, qt, joinOutput, params)) {
					return false;
				}
			} else {
				boolean notExist = join.relationJoinMode == QueryRelationJoinMode.NotExistJoin;
				// The map size is remembered so that parameters added by a failed subquery can be
				// dropped.
				int paramCount = params.size();
				HqlParts sub = new HqlParts(false);
				if (!addTable(sub, join, qt, false, params)) {
					// 子查询没有记录：EXISTS不成立，NOT EXISTS恒成立
					if (!notExist) {
						return false;
					}
					// Example: with p0 and p1 present, a NOT EXISTS subquery adds p2 and then
					// fails; the loop removes p2, so the next parameter is again named p2.
					for (int i = params.size() - 1; i >= paramCount; i--) {
						params.remove("p" + i);
					}
					continue;
				}
				// The subquery is tied to the outer query only through the relation conditions in
				// its WHERE, which name the parent's alias.
				parts.where.add(String.format("%s (SELECT %s.RecId FROM %s%s)", notExist ? "NOT EXISTS" : "EXISTS",
						join.aliasName, StringUtils.join(sub.from, ", "),
						sub.where.size() > 0 ? " WHERE " + StringUtils.join(sub.where, " AND ") : ""));
			}
		}
		return true;
	}

	/**
	 * 与父表的关联条件
	 * <ul>
	 * <li>fieldName = 父表的relatedFieldName；</li>
	 * <li>父表不在本查询中或没有relatedFieldName时，fieldName = fieldValue；</li>
	 * <li>没有fieldName时，父表的relatedFieldName = relatedFieldValue。</li>
	 * </ul>
	 * 值为空时返回"#null#"，"''"表示空值
	 */
	private static String createRelation(QueryTable qt, QueryTable parent, QueryRelationItem ri,
			Map<String, Object> params) {
		boolean hasField = StringUtils.isNotEmpty(ri.fieldName);
		boolean hasRelatedField = StringUtils.isNotEmpty(ri.relatedFieldName);
		// Both field names with a parent in this query give a join condition and no parameter.
		if (hasField && hasRelatedField && parent != null) {
			return String.format("%s.%s = %s.%s", qt.aliasName, ri.fieldName, parent.aliasName, ri.relatedFieldName);
		}
		if (hasField) {
			// Without a parent in this query, fieldName is compared with fieldValue, and an empty
			// value ends the whole query as #null#.
			if (StringUtils.isEmpty(ri.fieldValue)) {
				return NULL_HQL;
			}
			return String.format("%s.%s = %s", qt.aliasName, ri.fieldName,
					addParam(params, castValue(ri.fieldType, ri.fieldValue)));
		}
		// Reached only when fieldName is empty.
		if (hasRelatedField && parent != null) {
			if (StringUtils.isEmpty(ri.relatedFieldValue)) {
				return NULL_HQL;
			}
			return String.format("%s.%s = %s", parent.aliasName, ri.relatedFieldName,
					addParam(params, castValue(ri.fieldType, ri.relatedFieldValue)));
		}
		// A relation item with no usable field name adds no condition.
		return null;
	}

	private static Object castValue(DravedorDataType type, String value) {
		if (type == null) {
			type = DravedorDataType.TypeNone;
		}
		// The two-character text '' stands for an explicit empty value and is cast with the third
		// argument true, unlike ordinary values.
		if ("''".equals(value)) {
			return DataTypeHelper.cast(type, "", true, true);
		}
		return DataTypeHelper.cast(type, value, false, true);
	}

	private static String addParam(Map<String, Object> params, Object value) {
		// The name comes from the current map size: with p0 and p1 present the next is p2, so
		// entries may only be removed from the end.
		String name = "p" + params.size();
		params.put(name, value);
		return ":" + name;
	}

	private static String checkFieldName(String name) {
		// Allows Unicode letters, digits, underscore and dollar in dot-separated segments such as
		// a.b. Anything else, such as spaces or quotes, throws a WARN ERPException before the name
		// is put into HQL; null passes unchanged.
		if (name != null && !name.matches("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*")) {
			throw new ERPException(ERPExceptionType.WARN, "无效的字段名:" + name);
		}
		return name;
	}

	/**
	 * 条件项按顺序以And/Or连接，并加上各自的括号；值为空的条件项不参与，其括号移到相邻的条件项上
	 */
	private static String createWhere(QueryTable qt, Map<String, Object> params) {
		if (qt.queryWhere == null) {
			return null;
		}
		QueryWhereMethod whereMethod = ObjectContainer.getInstance(QueryWhereMethod.class);
		StringBuilder sb = new StringBuilder();
		int pendingLeft = 0;
		QueryWhereAndOr pendingAndOr = null;
		for (QueryWhereItem item : qt.queryWhere) {
			// A bracket enum's ordinal is used as the bracket count, so its constants must stay
			// ordered by count.
			int left = item.leftBracket == null ? 0 : item.leftBracket.ordinal();
			int right = item.rightBracket == null ? 0 : item.rightBracket.ordinal();
			// 客户端传来的条件项可能没有字段类型
			if (item.fieldType == null && StringUtils.isNotEmpty(item.fieldValue)) {
				// Only items with a value but no type are initialized; an item without a table id
				// first takes this table's id.
				if (item.tableId == null) {
					item.tableId = qt.tableId;
				}
				item.init();
			}
			String condition = whereMethod.createCondition(qt.aliasName + "." + checkFieldName(item.fieldName), item,
					params);
			// A skipped item's openings carry to the next kept item, and its closings first cancel
			// carried openings, with the rest appended. Example: items "(A" and "B)" give "(B)"
			// when A is skipped and "(A)" when B is skipped.
			if (condition == null) {
				pendingLeft += left;
				int closed = Math.min(pendingLeft, right);
				pendingLeft -= closed;
				if (pendingLeft == 0) {
					pendingAndOr = null;
				} else if (pendingAndOr == null) {
					// The connector of the first skipped item that left brackets open is used for
					// the next kept item.
					pendingAndOr = item.andOr == null ? QueryWhereAndOr.And : item.andOr;
				}
				if (sb.length() > 0) {
					sb.append(StringUtils.repeat(")", right - closed));
				}
				continue;
			}
			QueryWhereAndOr andOr = pendingAndOr != null ? pendingAndOr : item.andOr;
			if (sb.length() > 0) {
				sb.append(andOr == QueryWhereAndOr.Or ? " OR " : " AND ");
			}
			sb.append(StringUtils.repeat("(", left + pendingLeft)).append(condition)
					.append(StringUtils.repeat(")", right));
			pendingLeft = 0;
			pendingAndOr = null;
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * 分组、统计及查询字段的列，列的别名为QueryHqlObject.calcNames的名称("."写为"$")
	 */
	private static void addProjection(HqlParts parts, QueryTable qt) {
		boolean hasGroupBy = qt.queryGroupBy != null && qt.queryGroupBy.size() > 0;
		boolean hasAggregation = qt.queryAggregation != null && qt.queryAggregation.size() > 0;
		if (hasGroupBy || hasAggregation) {
			QueryHqlObject tableNames = new QueryHqlObject();
			tableNames.calcNames(qt);
			// calcNames' names are consumed in order: group columns first, then aggregation
			// columns in list order.
			int i = 0;
			if (hasGroupBy) {
				for (QueryGroupByItem item : qt.queryGroupBy) {
					String field = qt.aliasName + "." + checkFieldName(item.fieldName);
					parts.groupBy.add(field);
					parts.addProjection(field, tableNames.names.get(i++));
					parts.aggregate = true;
				}
			}
			if (hasAggregation) {
				for (QueryAggregationItem item : qt.queryAggregation) {
					String field = qt.aliasName + "." + checkFieldName(item.fieldName);
					String expression;
					switch (item.aggregationType) {
					case Count:
						// COUNT(*) ignores fieldName, although checkFieldName above has already
						// validated it.
						expression = "COUNT(*)";
						break;
					case Const:
						// String constants are quoted with inner single quotes doubled, so it's
						// becomes 'it''s'; other values use String.valueOf.
						expression = item.constValue instanceof String
								? "'" + ((String) item.constValue).replace("'", "''") + "'"
								: String.valueOf(item.constValue);
						break;
					case JoinField:
						expression = field;
						// JoinField columns are added to GROUP BY so they can appear beside
						// aggregates.
						parts.groupBy.add(field);
						break;
					case Distinct:
						expression = field;
						parts.distinct = true;
						break;
					// Example: Sum on field Amount of alias t_1 gives SUM(t_1.Amount).
					default:
						// Sum, Avg, Max, Min
						expression = item.aggregationType.name().toUpperCase() + "(" + field + ")";
					}
					// Distinct alone selects plain columns and so does not mark the result as
					// aggregate.
					if (item.aggregationType != QueryAggregationType.Distinct) {
						parts.aggregate = true;
					}
					parts.addProjection(expression, tableNames.names.get(i++));
				}
			}
		}
		if (qt.queryFields != null) {
			for (QueryField queryField : qt.queryFields) {
				// Free expressions are added as given, without field-name validation, under their
				// own alias.
				parts.addProjection(queryField.expression, queryField.aliasName);
			}
		}
	}

	/**
	 * 一层查询(主查询或EXISTS子查询)的各部分
	 */
	private static class HqlParts {
		/**
		 * True only for the outermost query; subquery parts use just from and where.
		 */
		final boolean main;
		List<String> from = new ArrayList<String>();
		List<String> where = new ArrayList<String>();
		List<String> entityAliases = new ArrayList<String>();
		List<String> projections = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		List<String> groupBy = new ArrayList<String>();
		List<String> orderBy = new ArrayList<String>();
		boolean distinct;
		boolean aggregate;

		HqlParts(boolean main) {
			this.main = main;
		}

		void addProjection(String expression, String name) {
			// Example: name Currency.Code becomes the HQL alias Currency$Code, while names keeps
			// Currency.Code.
			projections.add(expression + " AS " + name.replace('.', '$'));
			names.add(name);
		}
	}
}
