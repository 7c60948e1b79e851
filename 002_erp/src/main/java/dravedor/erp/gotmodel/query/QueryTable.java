/*
 * Builds a query as a tree of tables rooted at one QueryTable. Each node holds its where,
 * group-by, order-by, aggregation and relation items, plus its joined child tables. Items are
 * added through find-or-create methods, which look for an existing item by field name (and status,
 * tag or aggregation type) before creating a new one and initialising it against the node's
 * tableId. Where items pick up pending AND/OR and left-bracket flags set by the addWhereItem_
 * methods, so those calls must come just before the createWhereItem they apply to. joinQueryTable
 * grows the tree, findRelationParent walks back up it, and copy deep-clones it.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 以一个table对象为中心进行查询的对象
 * 
 */
public class QueryTable implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 查询的表
	 */
	public String tableId;
	public String tableName;
	/**
	 * 数据表名称
	 */
	public String dbTableName;
	/**
	 * Alias of this table in the query; joinQueryTable gives each joined table a freshly generated
	 * one.
	 */
	public String aliasName;
	/** 查询字段的HQL表达式只由服务端生成（如透视表的动态列），不从客户端传入的JSON中读取 */
	@JSONField(deserialize = false)
	public List<QueryField> queryFields = new ArrayList<QueryField>();
	/**
	 * 查询条件
	 */
	public ArrayList<QueryWhereItem> queryWhere = new ArrayList<QueryWhereItem>();
	/**
	 * 分组字段
	 */
	public ArrayList<QueryGroupByItem> queryGroupBy = new ArrayList<QueryGroupByItem>();
	/**
	 * 排序字段
	 */
	public ArrayList<QueryOrderByItem> queryOrderBy = new ArrayList<QueryOrderByItem>();
	/**
	 * 统计字段
	 */
	public ArrayList<QueryAggregationItem> queryAggregation = new ArrayList<QueryAggregationItem>();
	/**
	 * 连接的子表
	 */
	public ArrayList<QueryTable> queryJoins = new ArrayList<QueryTable>();

	/**
	 * 与父表的关联字段
	 */
	public ArrayList<QueryRelationItem> queryRelations = new ArrayList<QueryRelationItem>();
	/**
	 * InnerJoin LeftJoin.
	 */
	public QueryRelationJoinMode relationJoinMode;

	/**
	 * 1-1 1-n
	 */
	public QueryRelation1N relation1N;

	/**
	 * Pending connector for the next where item. createWhereItem consumes it and resets it to And.
	 */
	private QueryWhereAndOr flag_queryWhere_andor = QueryWhereAndOr.And;
	/**
	 * Pending left bracket for the next where item, reset to None once consumed.
	 */
	private QueryWhereLeftBracket flag_queryWhere_leftBracket = QueryWhereLeftBracket.None;

	public boolean output;
	public boolean isTempTable;
	public QueryTableStatus status;
	public QueryParentProperty parentProperty;

	/**
	 * An existing item must match field, status and tag; a created one gets all three. fieldName,
	 * status and tag must be non-null because equals is called on them.
	 */
	public QueryWhereItem findOrCreateWhereItem(String fieldName,
			QueryWhereStatus status, String tag) {
		QueryWhereItem item = findWhereItem(fieldName, status, tag);
		if (item != null) {
			return item;
		}
		return createWhereItem(fieldName, status, tag);
	}

	public QueryWhereItem findOrCreateWhereItem(String fieldName,
			QueryWhereStatus status) {
		QueryWhereItem item = findWhereItem(fieldName, status);
		if (item != null) {
			return item;
		}
		return createWhereItem(fieldName, status);
	}

	/**
	 * Returns the first where item with this field name whatever its status or tag. A created item
	 * gets status Open and an empty tag.
	 */
	public QueryWhereItem findOrCreateWhereItem(String fieldName) {
		QueryWhereItem item = findWhereItem(fieldName);
		if (item != null) {
			return item;
		}
		return createWhereItem(fieldName);
	}

	/**
	 * Matches on field and tag regardless of status; a created item has status Open.
	 */
	public QueryWhereItem findOrCreateWhereItem(String fieldName, String tag) {
		QueryWhereItem item = findWhereItem(fieldName, tag);
		if (item != null) {
			return item;
		}
		return createWhereItem(fieldName, tag);
	}

	public QueryGroupByItem findOrCreateGroupByItem(String fieldName) {
		QueryGroupByItem item = findGroupByItem(fieldName);
		if (item != null) {
			return item;
		}
		return createGroupByItem(fieldName);
	}

	/**
	 * A field can have one aggregation item per aggregation type, since both values must match.
	 */
	public QueryAggregationItem findOrCreateAggregationItem(
			QueryAggregationType aggregationType, String fieldName) {
		QueryAggregationItem item = findAggregationItem(aggregationType,
				fieldName);
		if (item != null) {
			return item;
		}
		return createAggregationItem(aggregationType, fieldName);
	}

	/**
	 * Linear search in insertion order. A null list yields null, but a null fieldName or status
	 * throws.
	 */
	public QueryWhereItem findWhereItem(String fieldName,
			QueryWhereStatus status) {
		if (queryWhere == null) {
			return null;
		}
		for (QueryWhereItem item : queryWhere) {
			if (fieldName.equals(item.fieldName) && status.equals(item.status)) {
				return item;
			}
		}
		return null;
	}

	public QueryWhereItem findWhereItem(String fieldName,
			QueryWhereStatus status, String tag) {
		if (queryWhere == null) {
			return null;
		}
		for (QueryWhereItem item : queryWhere) {
			if (fieldName.equals(item.fieldName) && status.equals(item.status)
					&& tag.equals(item.tag)) {
				return item;
			}
		}
		return null;
	}

	public QueryWhereItem findWhereItem(String fieldName) {
		if (queryWhere == null) {
			return null;
		}
		for (QueryWhereItem item : queryWhere) {
			if (fieldName.equals(item.fieldName)) {
				return item;
			}
		}
		return null;
	}

	public QueryWhereItem findWhereItem(String fieldName, String tag) {
		if (queryWhere == null) {
			return null;
		}
		for (QueryWhereItem item : queryWhere) {
			if (fieldName.equals(item.fieldName) && tag.equals(item.tag)) {
				return item;
			}
		}
		return null;
	}

	public QueryGroupByItem findGroupByItem(String fieldName) {
		if (queryGroupBy == null) {
			return null;
		}
		for (QueryGroupByItem item : queryGroupBy) {
			if (fieldName.equals(item.fieldName)) {
				return item;
			}
		}
		return null;
	}

	public QueryAggregationItem findAggregationItem(
			QueryAggregationType aggregationType, String fieldName) {
		if (queryAggregation == null) {
			return null;
		}
		for (QueryAggregationItem item : queryAggregation) {
			if (fieldName.equals(item.fieldName)
					&& aggregationType == item.aggregationType) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Looks up the table definition by name, then appends a non-output, Open child whose parent is
	 * this table. Because every alias is new, joining the same table twice gives two separate
	 * nodes.
	 */
	public QueryTable joinQueryTable(String tableName,
			QueryRelation1N relation1N, QueryRelationJoinMode joinMode) {
		GOT_Table tableEntity = ObjectContainer
				.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);
		QueryTable qt = new QueryTable();
		qt.tableId = tableEntity.getId();
		qt.tableName = tableEntity.getName();
		qt.dbTableName = DatabaseHelper.getTableName(qt.tableName);
		qt.aliasName = getUniqueAliasName();
		qt.output = false;
		qt.parentProperty = new QueryParentProperty(this);
		qt.relation1N = relation1N;
		qt.relationJoinMode = joinMode;
		qt.status = QueryTableStatus.Open;
		queryJoins.add(qt);
		return qt;
	}

	/**
	 * Searches only direct joins, not deeper levels. A blank alias returns null without scanning.
	 */
	public QueryTable findInnerJoinedQueryTable(String aliasName) {
		if (StringUtils.isBlank(aliasName) || queryJoins == null) {
			return null;
		}
		for (QueryTable qt : queryJoins) {
			if (qt.relationJoinMode == QueryRelationJoinMode.InnerJoin
					&& aliasName.equals(qt.aliasName)) {
				return qt;
			}
		}
		return null;
	}

	public QueryTable findLeftJoinedQueryTable(String aliasName) {
		if (StringUtils.isBlank(aliasName) || queryJoins == null) {
			return null;
		}
		for (QueryTable qt : queryJoins) {
			if (qt.relationJoinMode == QueryRelationJoinMode.LeftJoin
					&& aliasName.equals(qt.aliasName)) {
				return qt;
			}
		}
		return null;
	}

	/**
	 * @return null:本table就是Root
	 */
	public QueryTable findRelationParent(QueryTable rootQueryTable) {
		// A table without a parentProperty is the root. Otherwise the search starts at
		// rootQueryTable, which must be the top of the same tree.
		if (parentProperty == null) {
			return null;
		}
		return findRelationParent2(rootQueryTable);
	}

	/**
	 * 在qt及其joins中递归查找parent
	 */
	private QueryTable findRelationParent2(QueryTable qt) {
		// A node is the parent when its table id, table name and alias all equal those recorded in
		// parentProperty. qt itself is checked first, then its joins depth-first.
		if (parentProperty.tableId.equals(qt.tableId)
				&& parentProperty.tableName.equals(qt.tableName)
				&& parentProperty.aliasName.equals(qt.aliasName)) {
			return qt;
		}
		if (qt.queryJoins == null) {
			return null;
		}
		QueryTable result = null;
		for (QueryTable child : qt.queryJoins) {
			result = findRelationParent2(child);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Gives "t_" plus a random UUID with dashes replaced by underscores, 38 characters in all, so
	 * aliases hold no dashes and differ between joins.
	 */
	private String getUniqueAliasName() {
		return "t_" + UUID.randomUUID().toString().replace('-', '_');
	}

	public QueryGroupByItem createGroupByItem(String fieldName) {
		if (queryGroupBy == null) {
			queryGroupBy = new ArrayList<QueryGroupByItem>();
		}
		QueryGroupByItem item = new QueryGroupByItem();
		item.tableId = tableId;
		item.fieldName = fieldName;
		// Dots become underscores before lowerFirst is applied, e.g. "customer.name" is built from
		// "customer_name".
		item.aliasName = StringHelper.lowerFirst(fieldName.replace(".", "_"));
		item.init();
		queryGroupBy.add(item);
		return item;
	}

	public QueryAggregationItem createAggregationItem(
			QueryAggregationType aggregationType, String fieldName) {
		if (queryAggregation == null) {
			queryAggregation = new ArrayList<QueryAggregationItem>();
		}
		QueryAggregationItem item = new QueryAggregationItem();
		item.tableId = tableId;
		item.fieldName = fieldName;
		// Combines the lowerFirst form of the table alias, the aggregation type name and the field
		// with dots replaced, e.g. field "a.b" ends in "_a_b".
		item.aliasName = String.format("%s_Aggregate_%s_%s",
				StringHelper.lowerFirst(aliasName), aggregationType.name(),
				fieldName.replace(".", "_"));
		item.aggregationType = aggregationType;
		item.init();
		queryAggregation.add(item);
		return item;
	}

	public QueryWhereItem createWhereItem(String fieldName,
			QueryWhereStatus status) {
		if (queryWhere == null) {
			queryWhere = new ArrayList<QueryWhereItem>();
		}
		QueryWhereItem whereItem = new QueryWhereItem();
		whereItem.tableId = tableId;
		whereItem.fieldName = fieldName;
		// init runs before value, tag and status are set, so it depends only on tableId and
		// fieldName. An unknown field throws before anything is added to the list.
		whereItem.init();
		whereItem.setValue("");
		whereItem.tag = "";
		whereItem.status = status;

		// Consumes the flags set by addWhereItem_Or and addWhereItem_LeftBracket, so they affect
		// only this one item.
		whereItem.andOr = flag_queryWhere_andor;
		flag_queryWhere_andor = QueryWhereAndOr.And; // reset
		whereItem.leftBracket = flag_queryWhere_leftBracket;
		flag_queryWhere_leftBracket = QueryWhereLeftBracket.None;// reset
		// Starts at None; addWhereItem_RightBracket raises it afterwards on the latest item.
		whereItem.rightBracket = QueryWhereRightBracket.None;
		queryWhere.add(whereItem);
		return whereItem;
	}

	public void addWhereItem_And() {
		flag_queryWhere_andor = QueryWhereAndOr.And;
	}

	public void addWhereItem_Or() {
		flag_queryWhere_andor = QueryWhereAndOr.Or;
	}

	public void addWhereItem_LeftBracket() {
		// Null starts at Bracket1; otherwise the pending bracket moves to its nextLevel, so
		// repeated calls before one item accumulate.
		if (flag_queryWhere_leftBracket == null) {
			flag_queryWhere_leftBracket = QueryWhereLeftBracket.Bracket1;
		} else {
			flag_queryWhere_leftBracket = flag_queryWhere_leftBracket
					.nextLevel();// 下一级
		}
	}

	public void addWhereItem_RightBracket() {
		// Right brackets attach to the most recently added where item, so call this after creating
		// the item that closes the group. With no items, nothing happens.
		if (queryWhere == null || queryWhere.size() == 0) {
			return;
		}
		QueryWhereItem queryWhereItem = queryWhere.get(queryWhere.size() - 1);
		if (queryWhereItem.rightBracket == null) {
			queryWhereItem.rightBracket = QueryWhereRightBracket.Bracket1;
		} else {
			queryWhereItem.rightBracket = queryWhereItem.rightBracket
					.nextLevel();
		}
	}

	public QueryWhereItem createWhereItem(String fieldName) {
		return createWhereItem(fieldName, QueryWhereStatus.Open);
	}

	/**
	 * 创建条件项, 并设置用于区分同名字段的tag
	 */
	public QueryWhereItem createWhereItem(String fieldName, String tag) {
		// The tag is set after creation, so the inner call uses the default empty tag while still
		// consuming the pending flags.
		QueryWhereItem qwi = createWhereItem(fieldName, QueryWhereStatus.Open);
		qwi.tag = tag;
		return qwi;
	}

	public QueryWhereItem createWhereItem(String fieldName,
			QueryWhereStatus status, String tag) {
		QueryWhereItem qwi = createWhereItem(fieldName, status);
		qwi.tag = tag;
		return qwi;
	}

	public QueryOrderByItem findOrCreateOrderByItem(String fieldName) {
		QueryOrderByItem item = findOrderByItem(fieldName);
		if (item != null) {
			return item;
		}
		return createOrderByItem(fieldName);
	}

	public QueryOrderByItem findOrderByItem(String fieldName) {
		if (queryOrderBy == null) {
			return null;
		}
		for (QueryOrderByItem item : queryOrderBy) {
			if (fieldName.equals(item.fieldName)) {
				return item;
			}
		}
		return null;
	}

	public QueryOrderByItem createOrderByItem(String fieldName) {
		if (queryOrderBy == null) {
			queryOrderBy = new ArrayList<QueryOrderByItem>();
		}
		QueryOrderByItem item = new QueryOrderByItem();
		item.tableId = tableId;
		item.fieldName = fieldName;
		item.init();
		queryOrderBy.add(item);
		return item;
	}

	public QueryRelationItem findOrCreateRelationItem(String fieldName,
			String relatedFieldName) {
		QueryRelationItem item = findRelationItem(fieldName, relatedFieldName);
		if (item != null) {
			return item;
		}
		return createRelationItem(fieldName, relatedFieldName);
	}

	public QueryRelationItem findRelationItem(String fieldName,
			String relatedFieldName) {
		if (queryRelations == null) {
			return null;
		}
		for (QueryRelationItem item : queryRelations) {
			// Uses null-tolerant StringUtils.equals, so a null name matches only a null name. The
			// first item matching both names wins.
			if (!StringUtils.equals(fieldName, item.fieldName)
					|| !StringUtils.equals(relatedFieldName, item.relatedFieldName)) {
				continue;
			}
			return item;
		}
		return null;
	}

	public QueryRelationItem createRelationItem(String fieldName,
			String relatedFieldName) {
		if (queryRelations == null) {
			queryRelations = new ArrayList<QueryRelationItem>();
		}
		QueryRelationItem item = new QueryRelationItem();
		item.tableId = tableId;
		item.fieldName = fieldName;
		// The related side is the parent table, so this must only be called on a joined table. On
		// a root, parentProperty is null and this line throws NullPointerException.
		item.relatedTableId = parentProperty.tableId;
		item.relatedFieldName = relatedFieldName;
		item.init();
		queryRelations.add(item);
		return item;
	}

	/**
	 * Recursive deep copy: each item list is rebuilt from item copies, and each join is copied
	 * with the new node as its parent, so no lists or items are shared with the original.
	 * queryFields and the pending where flags are not carried over and start at their defaults.
	 * dbTableName is recomputed from tableName.
	 */
	private QueryTable loopCopy(QueryTable parent) {
		QueryTable queryTable = new QueryTable();
		queryTable.tableId = tableId;
		queryTable.tableName = tableName;
		queryTable.dbTableName = DatabaseHelper.getTableName(tableName);
		queryTable.aliasName = aliasName;
		queryTable.output = output;
		queryTable.isTempTable = isTempTable;
		queryTable.relationJoinMode = relationJoinMode;
		queryTable.relation1N = relation1N;
		// parent is null only for the top of the copy, which therefore becomes a root.
		if (parent == null) {
			queryTable.parentProperty = null;
		} else {
			queryTable.parentProperty = new QueryParentProperty(parent);
		}
		queryTable.status = status;
		if (queryRelations != null) {
			queryTable.queryRelations = new ArrayList<QueryRelationItem>();
			for (QueryRelationItem obj : queryRelations) {
				queryTable.queryRelations.add(obj.copy());
			}
		}
		if (queryOrderBy != null) {
			queryTable.queryOrderBy = new ArrayList<QueryOrderByItem>();
			for (QueryOrderByItem obj : queryOrderBy) {
				queryTable.queryOrderBy.add(obj.copy());
			}
		}
		if (queryWhere != null) {
			queryTable.queryWhere = new ArrayList<QueryWhereItem>();
			for (QueryWhereItem obj : queryWhere) {
				queryTable.queryWhere.add(obj.copy());
			}
		}
		if (queryGroupBy != null) {
			queryTable.queryGroupBy = new ArrayList<QueryGroupByItem>();
			for (QueryGroupByItem obj : queryGroupBy) {
				queryTable.queryGroupBy.add(obj.copy());
			}
		}
		if (queryAggregation != null) {
			queryTable.queryAggregation = new ArrayList<QueryAggregationItem>();
			for (QueryAggregationItem obj : queryAggregation) {
				queryTable.queryAggregation.add(obj.copy());
			}
		}
		if (queryJoins != null) {
			queryTable.queryJoins = new ArrayList<QueryTable>();
			for (QueryTable joinQueryTable : queryJoins) {
				// Passing the new node means each child's parentProperty is built from the clone,
				// whose id, name and alias equal the original's.
				queryTable.queryJoins.add(joinQueryTable.loopCopy(queryTable));
			}
		}
		return queryTable;
	}

	/**
	 * Copies the whole subtree under this table. The result is a root even when this table is
	 * itself joined under another.
	 */
	public QueryTable copy() {
		return loopCopy(null);
	}
}
