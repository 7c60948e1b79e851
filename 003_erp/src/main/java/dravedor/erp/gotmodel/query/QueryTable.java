/*
 * Models one table in a query as a tree node: lists of relation, order-by, where, group-by and
 * aggregation items, plus child tables in queryJoins that point back to their parent through
 * parentProperty. Each find method scans its list in order and returns the first match. Each
 * create method stamps a new item with this table's tableId and a database field name from
 * DatabaseHelper, then appends it. The findOrCreate methods combine the two so that repeated calls
 * reuse an item. And/Or and left-bracket flags set beforehand are used up by the next where item,
 * and right brackets go onto the last item created.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class QueryTable implements Serializable{

	private static final long serialVersionUID = 1L;
	public ArrayList<QueryRelationItem> queryRelations = new ArrayList<QueryRelationItem>();
	public ArrayList<QueryOrderByItem> queryOrderBy = new ArrayList<QueryOrderByItem>();
	public ArrayList<QueryWhereItem> queryWhere = new ArrayList<QueryWhereItem>();
	public ArrayList<QueryGroupByItem> queryGroupBy = new ArrayList<QueryGroupByItem>();
	public ArrayList<QueryAggregationItem> queryAggregation = new ArrayList<QueryAggregationItem>();
	
	/**
	 * Child tables, normally added by joinQueryTable; findRelationParent2 and loopCopy recurse
	 * through this list depth-first.
	 */
	public ArrayList<QueryTable> queryJoins = new ArrayList<QueryTable>();

	public String tableId;
	public String tableName;
	public String dbTableName;
	/**
	 * Tables added through joinQueryTable get a generated alias from getUniqueAliasName, which
	 * tells apart the same table joined more than once.
	 */
	public String aliasName;
	
	
	/**
	 * Set to false for tables added by joinQueryTable and carried over unchanged by copy.
	 */
	public boolean output;
	public QueryRelationJoinMode relationJoinMode;

	// 1-N关系
	public QueryRelation1N relation1N;	

	public boolean isTempTable;

	public QueryTableStatus status;

	// 父表关系
	public QueryParentProperty parentProperty;	

	/**
	 * Matches on field, status and tag together; the value is compared with item.tag and stored in
	 * tag on creation, so value must be non-null.
	 */
	public QueryWhereItem findOrCreateWhereItem(String fieldName,
			QueryWhereStatus willBeOpenedOrClosed, String value) {

		QueryWhereItem item = this.findWhereItem(fieldName,
				willBeOpenedOrClosed, value);
		if (item != null) {
			return item;
		}
		return this.createWhereItem(fieldName, willBeOpenedOrClosed, value);
	}

	public QueryWhereItem findOrCreateWhereItem(String fieldName,
			QueryWhereStatus status) {

		QueryWhereItem item = this.findWhereItem(fieldName, status);
		if (item != null) {
			return item;
		}
		return this.createWhereItem(fieldName, status);
	}

	/**
	 * The lookup ignores status and tag, so this can return an item made with any status; only
	 * when none exists is a new Open item created.
	 */
	public QueryWhereItem findOrCreateWhereItem(String fieldName) {
		QueryWhereItem item = this.findWhereItem(fieldName);
		if (item != null) {
			return item;
		}
		return this.createWhereItem(fieldName);
	}

	/**
	 * Matches field and tag whatever the status; a new item is created with status Open.
	 */
	public QueryWhereItem findOrCreateWhereItem(String fieldName, String value) {
		QueryWhereItem item = this.findWhereItem(fieldName, value);
		if (item != null) {
			return item;
		}
		return this.createWhereItem(fieldName, value);
	}

	public QueryGroupByItem findOrCreateGroupByItem(String fieldName) {
		QueryGroupByItem item = this.findGroupByItem(fieldName);
		if (item != null) {
			return item;
		}
		return this.createGroupByItem(fieldName);
	}

	public QueryAggregationItem findOrCreateAggregationItem(
			QueryAggregationType aggregationType, String fieldName) {
		QueryAggregationItem item = this.findAggregationItem(aggregationType,
				fieldName);
		if (item != null) {
			return item;
		}
		return this.createAggregationItem(aggregationType, fieldName);
	}

	/**
	 * fieldName and status must be non-null because equals is called on them; a null list is
	 * treated as having no items.
	 */
	public QueryWhereItem findWhereItem(String fieldName,
			QueryWhereStatus status) {
		if (this.queryWhere == null) {
			return null;
		}

		for (QueryWhereItem item : this.queryWhere) {
			if (fieldName.equals(item.fieldName)
					&& status.equals(item.status)) {
				return item;
			}
		}

		return null;
	}

	public QueryWhereItem findWhereItem(String fieldName,
			QueryWhereStatus status, String value) {
		if (this.queryWhere == null) {
			return null;
		}

		for (QueryWhereItem item : this.queryWhere) {
			if (fieldName.equals(item.fieldName)
					&& status.equals(item.status)
					&& value.equals(item.tag)) {
				return item;
			}
		}

		return null;
	}

	public QueryWhereItem findWhereItem(String fieldName) {
		if (this.queryWhere == null) {
			return null;
		}

		for (QueryWhereItem item : this.queryWhere) {
			if (fieldName.equals(item.fieldName)) {
				return item;
			}
		}

		return null;
	}

	public QueryWhereItem findWhereItem(String fieldName, String value) {
		if (this.queryWhere == null) {
			return null;
		}

		for (QueryWhereItem item : this.queryWhere) {
			if (fieldName.equals(item.fieldName) && value.equals(item.tag)) {
				return item;
			}
		}

		return null;
	}

	public QueryGroupByItem findGroupByItem(String fieldName) {
		if (this.queryGroupBy == null) {
			return null;
		}

		for (QueryGroupByItem item : this.queryGroupBy) {
			if (fieldName.equals(item.fieldName)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * The aggregation type is compared with ==, while the field name uses equals and must be
	 * non-null.
	 */
	public QueryAggregationItem findAggregationItem(
			QueryAggregationType aggregationType, String fieldName) {
		if (this.queryAggregation == null) {
			return null;
		}

		for (QueryAggregationItem item : this.queryAggregation) {
			if (fieldName.equals(item.fieldName)
					&& aggregationType == item.aggregationType) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Builds a child with status Open and output false. It resolves tableId by looking up the
	 * GOT_Table of that name through the GOTManager held in ObjectContainer, then appends the
	 * child to this table's queryJoins and returns it, so the caller can keep adding items to the
	 * child.
	 */
	public QueryTable joinQueryTable(String tableName,
			QueryRelation1N relation1N, QueryRelationJoinMode relationJoinMode) {
		QueryTable qt = new QueryTable();
		qt.tableName = tableName;
		qt.dbTableName = DatabaseHelper.getTableName(tableName);
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);
		qt.tableId = table.getId();
		qt.aliasName = this.getUniqueAliasName();
		qt.output = false;
		// The child records this table's identity, which createRelationItem reads for
		// relatedTableId and findRelationParent matches against.
		qt.parentProperty = new QueryParentProperty(this);
		qt.relation1N = relation1N;
		qt.relationJoinMode = relationJoinMode;
		qt.status = QueryTableStatus.Open;

		this.queryJoins.add(qt);
		return qt;
	}

	/**
	 * Searches only the direct children, and only those joined with InnerJoin; deeper levels of
	 * the tree are not visited.
	 */
	public QueryTable findInnerJoinedQueryTable(String aliasName) {
		if (aliasName == null) {
			return null;
		}
		
		if(this.queryJoins == null)
		{
			return null;
		}
				
		for(QueryTable qt : this.queryJoins)
		{
			if(qt.relationJoinMode == QueryRelationJoinMode.InnerJoin && aliasName.equals(qt.aliasName))
			{
				return qt;
			}
		}
		return null;
	}

	/**
	 * A table with no parentProperty, such as a root or a copied root, has no relation parent, so
	 * the search is skipped.
	 */
	public QueryTable findRelationParent(QueryTable rootQueryTable) {
		if (this.parentProperty == null) {
			return null;
		}
		return findRelationParent2(rootQueryTable);
	}

	// Depth-first search of the join tree for the table this one's parentProperty refers to
	private QueryTable findRelationParent2(QueryTable qt) {
		// All three of id, name and alias must match, so two joins of the same table are told
		// apart by alias alone.
		if (this.parentProperty.tableId.equals(qt.tableId)
				&& this.parentProperty.tableName.equals(qt.tableName)
				&& this.parentProperty.aliasName.equals(qt.aliasName)) {
			return qt;
		}

		if (qt.queryJoins == null) {
			return null;
		}
		QueryTable result = null;
		for (QueryTable query : qt.queryJoins) {
			result = findRelationParent2(query);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * A random UUID of 36 characters with its hyphens turned into underscores, giving "t_"
	 * followed by 36 characters, 38 in all.
	 */
	private String getUniqueAliasName() {
		return "t_"
				+ UUID.randomUUID().toString().replace('-', '_');
	}

	/**
	 * Always appends, even when an item for this field already exists; findOrCreateGroupByItem
	 * avoids the duplicate.
	 */
	public QueryGroupByItem createGroupByItem(String fieldName) {
		if (this.queryGroupBy == null) {
			this.queryGroupBy = new ArrayList<QueryGroupByItem>();
		}

		QueryGroupByItem item = new QueryGroupByItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		item.dbFieldName = DatabaseHelper.getFieldName(fieldName);
		item.init();

		this.queryGroupBy.add(item);

		return item;
	}

	public QueryAggregationItem createAggregationItem(
			QueryAggregationType aggregationType, String fieldName) {
		if (this.queryAggregation == null) {
			this.queryAggregation = new ArrayList<QueryAggregationItem>();
		}

		QueryAggregationItem item = new QueryAggregationItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		item.dbFieldName = DatabaseHelper.getFieldName(fieldName);
		item.aggregationType = aggregationType;
		item.init();

		this.queryAggregation.add(item);

		return item;
	}

	/**
	 * Pending connector and opening bracket for the next where item. createWhereItem resets them
	 * after use, and loopCopy does not carry them over, so a copy starts at And and None.
	 */
	private QueryWhereAndOr flag_queryWhere_andor = QueryWhereAndOr.And;
	private QueryWhereLeftBracket flag_queryWhere_leftBracket = QueryWhereLeftBracket.None;
	
	/**
	 * Every other createWhereItem overload funnels into this one. Value and tag start as empty
	 * strings before the overloads that take a value overwrite tag.
	 */
	public QueryWhereItem createWhereItem(String fieldName,
			QueryWhereStatus status) {
		if (this.queryWhere == null) {
			this.queryWhere = new ArrayList<QueryWhereItem>();
		}

		QueryWhereItem item = new QueryWhereItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		item.dbFieldName = DatabaseHelper.getFieldName(fieldName);
		item.init();
		
		item.setValue("");
		item.tag = "";
		item.status = status;

		// pending and/or and left bracket flags apply to this item only, then reset
		item.andOr = flag_queryWhere_andor;
		// The reset makes an Or apply to one item only: after addWhereItem_Or(),
		// createWhereItem("a") gets Or and a following createWhereItem("b") gets And.
		this.flag_queryWhere_andor = QueryWhereAndOr.And;
		
		item.leftBracket = this.flag_queryWhere_leftBracket;
		this.flag_queryWhere_leftBracket = QueryWhereLeftBracket.None;
		
		item.rightBracket = QueryWhereRightBracket.None;
		
		this.queryWhere.add(item);

		return item;
	}

	public void addWhereItem_And()
	{
		this.flag_queryWhere_andor = QueryWhereAndOr.And;
	}
	
	public void addWhereItem_Or()
	{
		this.flag_queryWhere_andor = QueryWhereAndOr.Or;
	}
	
	/**
	 * Each call advances the pending level with nextLevel, so calling it twice before creating an
	 * item gives that item two levels of opening bracket.
	 */
	public void addWhereItem_LeftBracket()
	{
		if(this.flag_queryWhere_leftBracket == null)
		{
			this.flag_queryWhere_leftBracket = QueryWhereLeftBracket.Bracket1;
		}else{
			this.flag_queryWhere_leftBracket = this.flag_queryWhere_leftBracket.nextLevel();
		}
	}
	
	/**
	 * Closes on the most recently created where item and does nothing when there is none; repeated
	 * calls step that item's level with nextLevel.
	 */
	public void addWhereItem_RightBracket()
	{
		if(this.queryWhere == null || this.queryWhere.size() == 0)
		{
			return;
		}
		QueryWhereItem queryWhereItem = this.queryWhere.get(this.queryWhere.size()-1);
		if(queryWhereItem.rightBracket == null)
		{
			queryWhereItem.rightBracket =QueryWhereRightBracket.Bracket1;
		}else{
			queryWhereItem.rightBracket =queryWhereItem.rightBracket.nextLevel();
		}
	}
	
	public QueryWhereItem createWhereItem(String fieldName) {

		return this.createWhereItem(fieldName, QueryWhereStatus.Open);
	}

	/**
	 * The value goes into tag, not through setValue, which keeps the empty string set by the main
	 * overload.
	 */
	public QueryWhereItem createWhereItem(String fieldName, String value) {

		QueryWhereItem qwi = this.createWhereItem(fieldName,
				QueryWhereStatus.Open);
		qwi.tag = value;
		return qwi;
	}

	public QueryWhereItem createWhereItem(String fieldName,
			QueryWhereStatus status, String value) {
		QueryWhereItem qwi = this.createWhereItem(fieldName, status);
		qwi.tag = value;
		return qwi;
	}

	public QueryOrderByItem findOrCreateOrderByItem(String fieldName) {
		QueryOrderByItem item = this.findOrderByItem(fieldName);
		if (item != null) {
			return item;
		}
		return this.createOrderByItem(fieldName);
	}

	public QueryOrderByItem findOrderByItem(String fieldName) {
		if (this.queryOrderBy == null) {
			return null;
		}

		for (QueryOrderByItem item : this.queryOrderBy) {
			if (fieldName.equals(item.fieldName)) {
				return item;
			}
		}

		return null;
	}

	public QueryOrderByItem createOrderByItem(String fieldName) {
		if (this.queryOrderBy == null) {
			this.queryOrderBy = new ArrayList<QueryOrderByItem>();
		}

		QueryOrderByItem item = new QueryOrderByItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		item.dbFieldName = DatabaseHelper.getFieldName(fieldName);
		item.init();

		this.queryOrderBy.add(item);

		return item;
	}

	public QueryRelationItem findOrCreateRelationItem(String fieldName,
			String relatedFieldName) {
		QueryRelationItem item = this.findRelationItem(fieldName,
				relatedFieldName);
		if (item != null) {
			return item;
		}
		return this.createRelationItem(fieldName, relatedFieldName);
	}

	/**
	 * Unlike the other finders, this one treats null as a value to match, so a null fieldName
	 * finds an item whose fieldName is null.
	 */
	public QueryRelationItem findRelationItem(String fieldName,
			String relatedFieldName) {
		if (this.queryRelations == null) {
			return null;
		}

		for (QueryRelationItem item : this.queryRelations) {
			if ((fieldName == null ? item.fieldName == null : fieldName
					.equals(item.fieldName))
					&& (relatedFieldName == null ? item.relatedFieldName == null : relatedFieldName
							.equals(item.relatedFieldName))) {
				return item;
			}
		}

		return null;
	}

	/**
	 * relatedTableId is read from parentProperty, so this must be called on a joined table; a root
	 * table has no parentProperty.
	 */
	public QueryRelationItem createRelationItem(String fieldName,
			String relatedFieldName) {
		if (this.queryRelations == null) {
			this.queryRelations = new ArrayList<QueryRelationItem>();
		}

		QueryRelationItem item = new QueryRelationItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		item.dbFieldName = DatabaseHelper.getFieldName(fieldName);
		item.relatedTableId = this.parentProperty.tableId;
		item.relatedFieldName = relatedFieldName;
		item.init();

		this.queryRelations.add(item);

		return item;
	}

	/**
	 * Deep copy of this node and its subtree. dbTableName is worked out again from tableName, each
	 * item is cloned with its own copy(), and relation1N is shared by reference. A list that is
	 * null here leaves the new table's default empty list in place.
	 */
	private QueryTable loopCopy(QueryTable parent) {
		QueryTable queryTable = new QueryTable();
		queryTable.tableId = this.tableId;
		queryTable.tableName = this.tableName;
		queryTable.dbTableName = DatabaseHelper
				.getTableName(queryTable.tableName);
		queryTable.aliasName = this.aliasName;
		queryTable.output = this.output;
		queryTable.relationJoinMode = this.relationJoinMode;
		queryTable.isTempTable = this.isTempTable;
		queryTable.relation1N = this.relation1N;

		if (parent == null) {
			queryTable.parentProperty = null;
		} else {
			// The parent passed in is the new copy, whose id, name and alias match the original,
			// so findRelationParent still works inside the copied tree.
			queryTable.parentProperty = new QueryParentProperty(parent);
		}

		queryTable.status = this.status;

		if (this.queryRelations != null) {
			queryTable.queryRelations = new ArrayList<QueryRelationItem>();
			for (QueryRelationItem obj : this.queryRelations) {
				queryTable.queryRelations.add(obj.copy());
			}
		}

		if (this.queryOrderBy != null) {
			queryTable.queryOrderBy = new ArrayList<QueryOrderByItem>();
			for (QueryOrderByItem obj : this.queryOrderBy) {
				queryTable.queryOrderBy.add(obj.copy());
			}
		}

		if (this.queryWhere != null) {
			queryTable.queryWhere = new ArrayList<QueryWhereItem>();
			for (QueryWhereItem obj : this.queryWhere) {
				queryTable.queryWhere.add(obj.copy());
			}
		}

		if (this.queryGroupBy != null) {
			queryTable.queryGroupBy = new ArrayList<QueryGroupByItem>();
			for (QueryGroupByItem obj : this.queryGroupBy) {
				queryTable.queryGroupBy.add(obj.copy());
			}
		}

		if (this.queryAggregation != null) {
			queryTable.queryAggregation = new ArrayList<QueryAggregationItem>();
			for (QueryAggregationItem obj : this.queryAggregation) {
				queryTable.queryAggregation.add(obj.copy());
			}
		}

		if (this.queryJoins != null) {
			queryTable.queryJoins = new ArrayList<QueryTable>();
			for (QueryTable obj : this.queryJoins) {
				// Recursion passes the new node as the parent, so each copied child's
				// parentProperty is built from its copied parent.
				queryTable.queryJoins.add(obj.loopCopy(queryTable));
			}
		}
		return queryTable;
	}

	/**
	 * The copied root always has a null parentProperty, even when this table was itself a joined
	 * child.
	 */
	public QueryTable copy() {
		return this.loopCopy(null);
	}

	/**
	 * Worked out again from tableName on each call rather than read from the dbTableName field.
	 */
	public String getDBTableName() {
		return DatabaseHelper.getTableName(this.tableName);
	}

}
