/*
 * Builds and runs the queries for one group of form data sources, made of a main source plus
 * joined sources, and routes record commands to the main source. initQueryTable walks from the
 * main source through the sources whose joinSource points back to it, building a QueryTable tree.
 * The output flags in that tree decide, through initAliasList, which aliases a query returns, and
 * fixRelationParent can then link the main table to its join source's table. executeQuery turns a
 * QueryTable into HQL, adds pivot columns or aggregates when the main source needs them, reshapes
 * the rows into maps and applies the main source's data methods. The record commands wrap
 * mainSource calls, most of them inside a ttsbegin/ttscommit pair, and package the results with
 * the aliases the caller should update.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.CommandTask;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Property_JoinType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryAggregationItem;
import dravedor.erp.gotmodel.query.QueryAggregationType;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryField;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryOrderByItem;
import dravedor.erp.gotmodel.query.QueryOrderByType;
import dravedor.erp.gotmodel.query.QueryParentProperty;
import dravedor.erp.gotmodel.query.QueryRelation1N;
import dravedor.erp.gotmodel.query.QueryRelationItem;
import dravedor.erp.gotmodel.query.QueryRelationJoinMode;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryTableStatus;
import dravedor.erp.gotmodel.services.MixedService;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;
import dravedor.erp.gotmodel.table.RecordUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FormDataSourceGroup {
	QueryTable baseQueryTable;
	/**
	 * Root of the group. initQueryTable starts here, and every record, tip, lookup and query
	 * command in this class is passed to this source.
	 */
	public FormDataSource mainSource;// 主数据源
	/**
	 * initQueryTable searches this list for entries whose joinSource is the source being built.
	 * Only entries with an InnerJoin, LeftJoin, ExistJoin or NotExistJoin join type become child
	 * QueryTables.
	 */
	public ArrayList<FormDataSource> sources = new ArrayList<>();// 子数据源
	public String groupAlias;// 数据源组别名
	public String linkType;// 连接类型
	public FormDataSources formDataSources;// 所属的formDataSources对象
	public FormDataSourceGroup linkGroup;// 连接的数据源组
	/**
	 * Set by initQueryTable and null until then. Both initAliasList and fixRelationParent read it,
	 * so they must run after it is built.
	 */
	public QueryTable queryTable;// QueryTable
	/**
	 * Filled by initAliasList. executeQuery hands this same list object to its result and may
	 * clear and refill it for aggregate or pivot queries.
	 */
	public ArrayList<String> aliasList;// 该组数据源中可以返回的alias名称

	/**
	 * 初始化QueryTable对象，并添加子数据源的QueryJoin
	 */
	public void initQueryTable() {
		// Starting with a null parent makes the main table the root of the tree, with no
		// parentProperty.
		queryTable = initQueryTable(mainSource, null);
	}

	/**
	 * 如果未设置parentProperty，则根据joinSource的QueryTable补充
	 */
	public void fixRelationParent() {
		// Only fills a missing link: a parentProperty that is already set is kept, and a main
		// source without a join source is left alone. The join source's queryTable is set when
		// initQueryTable visits that source, so this is meant to run after that. If it is still
		// null, parentProperty stays null.
		if (queryTable.parentProperty == null && mainSource.joinSource != null) {
			QueryTable qt = mainSource.joinSource.queryTable;
			if (qt != null) {
				queryTable.parentProperty = new QueryParentProperty(qt);
			} else {
				queryTable.parentProperty = null;
			}
		}
	}

	/**
	 * 初始化该组数据源中可以返回的alias名称
	 */
	public final void initAliasList() {
		// A fresh list is made on each call, so calling again after rebuilding queryTable replaces
		// the list rather than appending to it.
		aliasList = new ArrayList<>();
		setAliasList(aliasList, queryTable);
	}

	/**
	 * 添加aliasList的递归方法
	 */
	private void setAliasList(ArrayList<String> list, QueryTable queryTable) {
		// A table that does not output ends the descent, so neither it nor anything joined below
		// it is listed, even joins that do output. For example, a root with a LeftJoin child and
		// an ExistJoin child that itself holds a LeftJoin yields only the root and the first
		// child.
		if (queryTable.output) {
			list.add(queryTable.aliasName);
			if (queryTable.queryJoins != null) {
				for (QueryTable qt : queryTable.queryJoins) {
					setAliasList(list, qt);
				}
			}
		}
	}

	/**
	 * 初始化QueryTable对象，递归方法
	 * 
	 * @param formDataSource
	 * @param parent
	 * @return
	 */
	private QueryTable initQueryTable(FormDataSource formDataSource, QueryTable parent) {
		// Replaces any QueryTable already attached to the source, so each call rebuilds the tree
		// from the given source down.
		formDataSource.queryTable = new QueryTable();
		formDataSource.queryTable.tableId = formDataSource.tableId;
		formDataSource.queryTable.tableName = formDataSource.tableName;
		formDataSource.queryTable.aliasName = formDataSource.alias;
		formDataSource.queryTable.isTempTable = formDataSource.isTempTable();
		formDataSource.queryTable.status = QueryTableStatus.Open;

		// The form model node supplies the join type, ordering and relation items used below.
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formDataSource.formId);
		GOT_Form.FormDataSource formDataSourceNode = form.getFormDataSource(formDataSource.id);

		// 当前QueryTable是否要返回结果，即是否加入返回的select中
		if (formDataSourceNode instanceof GOT_Form.FormDataSourceRoot) {
			formDataSource.queryTable.output = true;
		} else {
			GOT_Form.FormDataSourceJoin formDataSourceJoin = (GOT_Form.FormDataSourceJoin) formDataSourceNode;
			if (formDataSourceJoin.getJoinType() == GOT_Property_JoinType.InnerJoin
					|| formDataSourceJoin.getJoinType() == GOT_Property_JoinType.LeftJoin) {
				formDataSource.queryTable.output = true;
			} else {
				formDataSource.queryTable.output = false;
			}
		}

		// Only the main source gets an ORDER BY, and it is taken from the default index of its
		// table.
		if (formDataSource.isMain()) {
			GOT_Form.FormDataSourceRoot formDataSourceRoot = (GOT_Form.FormDataSourceRoot) formDataSourceNode;
			boolean reverse = formDataSourceRoot.isReverse();
			GOT_Table refTable = formDataSourceRoot.getRefTable();
			GOT_Table.TableIndex defaultOrderBy = formDataSourceRoot.getDefaultOrderByRefTableIndex();
			List<GOT_Table.TableIndex.TableIndexItem> indexItems = defaultOrderBy.getIndexItems();
			for (GOT_Table.TableIndex.TableIndexItem tableIndexItem : indexItems) {
				GOT_Table.TableField refTableField = tableIndexItem.getRefTableField();
				QueryOrderByItem qobi = new QueryOrderByItem();
				qobi.tableId = refTable.getId();
				qobi.fieldId = refTableField.getId();
				String arrayItem = tableIndexItem.getArrayItem();
				// An array item is appended to the field name after a dot. For example, field
				// Lines with array item Qty gives Lines.Qty.
				if (StringUtils.isNotBlank(arrayItem)) {
					qobi.fieldName = refTableField.getName() + "." + arrayItem;
				} else {
					qobi.fieldName = refTableField.getName();
				}
				qobi.fieldType = this.getFieldType(qobi.tableId, qobi.fieldId);
				// The reverse flag flips each index direction: a DESC item becomes ASC and any
				// other item becomes DESC. Without reverse, the direction of the index is kept.
				String sortOrder = tableIndexItem.getSortOrder().name();
				if ("DESC".equals(sortOrder)) {
					if (reverse) {
						qobi.orderBy = QueryOrderByType.ASC;
					} else {
						qobi.orderBy = QueryOrderByType.DESC;
					}
				} else {
					if (reverse) {
						qobi.orderBy = QueryOrderByType.DESC;
					} else {
						qobi.orderBy = QueryOrderByType.ASC;
					}
				}
				formDataSource.queryTable.queryOrderBy.add(qobi);
			}
		}

		// Enum valueOf throws IllegalArgumentException for a name it does not know, so those model
		// values must be mapped to None first. Any other string without a constant still reaches
		// valueOf and fails there.
		String joinType = formDataSource.joinType;
		// 当joinType为空或为Delayed、Active、Passive时设置为None，即不作为join数据源
		if ("".equals(joinType)) {
			joinType = "None";
		} else if ("Delayed".equals(joinType) || "Active".equals(joinType) || "Passive".equals(joinType)) {
			// QueryRelationJoinMode中没有Delayed，Active，Passive相关定义
			joinType = "None";
		}
		formDataSource.queryTable.relationJoinMode = QueryRelationJoinMode.valueOf(joinType);
		// Plain, inner and left joins are many-to-one lookups. ExistJoin and NotExistJoin test for
		// matching child rows, so they are one-to-many. A join mode outside these five stops the
		// build with an exception.
		if (formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.None
				|| formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin
				|| formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin) {
			formDataSource.queryTable.relation1N = QueryRelation1N.ManyToOne;
		} else if (formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.ExistJoin
				|| formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.NotExistJoin) {
			formDataSource.queryTable.relation1N = QueryRelation1N.OneToMany;
		} else {
			throw new ERPException(ERPExceptionType.WARN, "QueryRelationJoinMode未定义");
		}

		// The parent link lets the query builder relate this table to the table it is joined to.
		// The root has none at this point and may get one later from fixRelationParent.
		if (parent == null) {
			formDataSource.queryTable.parentProperty = null;
		} else {
			formDataSource.queryTable.parentProperty = new QueryParentProperty(parent);
		}

		List<GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItem> formDataSourceRelationItems = formDataSourceNode
				.getFormDataSourceRelationItems();
		// Each relation item in the model becomes one QueryRelationItem, added to the list before
		// it is filled. Normal items pair a field of this table with a field of the parent. Fixed
		// items compare a field of this table with a constant and leave the related side empty.
		// ParentFixed items compare a parent field with a constant, leave this table's side empty
		// and take the field type from the parent field.
		for (GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItem formDataSourceRelationItem : formDataSourceRelationItems) {
			QueryRelationItem item = new QueryRelationItem();
			formDataSource.queryTable.queryRelations.add(item);
			if (formDataSourceRelationItem instanceof GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal) {
				GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal formDataSourceRelationItemNormal = (GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal) formDataSourceRelationItem;
				GOT_Table.TableField refTableField = formDataSourceRelationItemNormal.getRefTableField();
				item.tableId = refTableField.getTable().getId();
				item.fieldId = refTableField.getId();
				item.fieldType = this.getFieldType(item.tableId, item.fieldId);
				item.fieldName = refTableField.getName();
				item.fieldValue = "";
				GOT_Table.TableField parentTableField = formDataSourceRelationItemNormal.getRefParentTableField();
				item.relatedTableId = parentTableField.getTable().getId();
				item.relatedFieldId = parentTableField.getId();
				item.relatedFieldName = parentTableField.getName();
				item.relatedFieldValue = "";
			} else if (formDataSourceRelationItem instanceof GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed) {
				GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed formDataSourceRelationItemFixed = (GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed) formDataSourceRelationItem;
				GOT_Table.TableField refTableField = formDataSourceRelationItemFixed.getRefTableField();
				item.tableId = refTableField.getTable().getId();
				item.fieldId = refTableField.getId();
				item.fieldType = this.getFieldType(item.tableId, item.fieldId);
				item.fieldName = refTableField.getName();
				item.fieldValue = formDataSourceRelationItemFixed.getValue();
				item.relatedTableId = "";
				item.relatedFieldId = "";
				item.relatedFieldName = "";
				item.relatedFieldValue = "";
			} else if (formDataSourceRelationItem instanceof GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemParentFixed) {
				GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemParentFixed formDataSourceRelationItemParentFixed = (GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemParentFixed) formDataSourceRelationItem;
				item.tableId = "";
				item.fieldId = "";
				item.fieldName = "";
				item.fieldValue = "";
				GOT_Table.TableField parentTableField = formDataSourceRelationItemParentFixed.getRefParentTableField();
				item.relatedTableId = parentTableField.getTable().getId();
				item.relatedFieldId = parentTableField.getId();
				item.fieldType = this.getFieldType(item.relatedTableId, item.relatedFieldId);
				item.relatedFieldName = parentTableField.getName();
				item.relatedFieldValue = formDataSourceRelationItemParentFixed.getValue();
			} else {
				throw new ERPException(ERPExceptionType.WARN, "FormDataSourceRelationItem.@type未定义");
			}
		}

		// Depth-first: each qualifying child is built fully, with its own children, before the
		// next sibling, and it is given this table as its parent. A source whose join type is
		// None, Delayed, Active, Passive or empty is not joined here.
		for (FormDataSource _formDataSource : sources) {
			if (_formDataSource.joinSource == formDataSource) {
				if ("InnerJoin".equals(_formDataSource.joinType) || "ExistJoin".equals(_formDataSource.joinType)
						|| "NotExistJoin".equals(_formDataSource.joinType) || ("LeftJoin".equals(_formDataSource.joinType))) {
					QueryTable joinQueryTable = initQueryTable(_formDataSource, formDataSource.queryTable);
					formDataSource.queryTable.queryJoins.add(joinQueryTable);
				}
			}
		}
		return formDataSource.queryTable;
	}

	/**
	 * 获取字段类型
	 * 
	 * @param tableId
	 * @param fieldId
	 * @return
	 */
	private DravedorDataType getFieldType(String tableId, String fieldId) {
		// Looks up the field in the model's table by its id. Component fields are reported as
		// TypeString, so callers never receive TypeComponent from this method.
		GOT_Table.TableField tableField = ObjectContainer.getInstance(GOTManager.class).getTable(tableId)
				.getTableField(fieldId);
		DravedorDataType dataType = tableField.getDravedorDataType();
		if (dataType == DravedorDataType.TypeComponent) {
			dataType = DravedorDataType.TypeString;
		}
		return dataType;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////
	// ///////////////////////////// Do Create Record ////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////
	public final FormDataSourceGroupResult doRecordNew(CommandArg commandArg, FormDataSourceGroupArg arg) {
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		// The main source's creation call is bracketed by ttsbegin and ttscommit.
		DravedorSession.ttsbegin();
		Object mainResult = mainSource.doRecordNew(commandArg, arg, result.commandResult);
		DravedorSession.ttscommit();
		result.dataResult = mainResult;
		// A null result gives a null aliasList. Otherwise the single result is wrapped in a list
		// so getAliasList can inspect it. recordCounts is 1 in both cases.
		if (result.dataResult == null) {
			result.aliasList = null;
		} else {
			List<Object> listResult = new ArrayList<Object>();
			listResult.add(result.dataResult);
			result.aliasList = this.getAliasList(listResult, result.groupAlias);
		}
		result.recordCounts = 1;
		return result;
	}

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////
	// ///////////////////////////// Do Save Record /////////////////////////////
	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////
	public final FormDataSourceGroupResult doRecordSave(CommandArg commandArg, FormDataSourceGroupArg arg) {
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		// At most one record per call: a count above 1 is rejected before anything is read. A
		// count of 0 skips the session work and returns null data and null aliases.
		if (arg.recordCounts > 1) {
			throw new ERPException(ERPExceptionType.WARN, "目前不支持多条记录的保存");
		}
		if (arg.recordCounts > 0) {
			// arg.arg is cast to a map whose values are the records, and its keys are not used.
			// Every save runs inside one ttsbegin/ttscommit pair, and the results are kept in the
			// map's iteration order.
			Map<String, Object> map = (Map<String, Object>) arg.arg;
			List<Object> listResult = new ArrayList<Object>();
			DravedorSession.ttsbegin();
			for (Object obj : map.values()) {
				Object recordResult = mainSource.doRecordSave(commandArg, obj, result.commandResult);
				listResult.add(recordResult);
			}
			DravedorSession.ttscommit();
			result.dataResult = listResult;
			result.aliasList = this.getAliasList(listResult, result.groupAlias);
		} else {
			result.dataResult = null;
			result.aliasList = null;
		}
		result.recordCounts = arg.recordCounts;
		return result;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////// Do Delete Record /////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////
	public final FormDataSourceGroupResult doRecordDelete(CommandArg commandArg, FormDataSourceGroupArg arg) {
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		// Unlike save, any positive count is accepted. Each map value is deleted in turn inside
		// one ttsbegin/ttscommit pair, and the results are collected in the map's iteration order.
		if (arg.recordCounts > 0) {
			Map<String, Object> map = (Map<String, Object>) arg.arg;
			List<Object> listResult = new ArrayList<Object>();
			DravedorSession.ttsbegin();
			for (Object obj : map.values()) {
				Object recordResult = mainSource.doRecordDelete(commandArg, obj, result.commandResult);
				listResult.add(recordResult);
			}
			DravedorSession.ttscommit();
			result.dataResult = listResult;
			result.aliasList = this.getAliasList(listResult, result.groupAlias);
		} else {
			result.dataResult = null;
			result.aliasList = null;
		}
		result.recordCounts = arg.recordCounts;
		return result;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////// Do Restore Record ////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////
	public final FormDataSourceGroupResult doRecordRestore(FormDataSourceGroupArg arg) {
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		// The cast happens before the count check, so arg.arg must be a map, or null, even when
		// recordCounts is 0.
		Map<String, Object> map = (Map<String, Object>) arg.arg;
		if (arg.recordCounts > 0) {
			List<Object> listResult = new ArrayList<Object>();
			for (Object obj : map.values()) {
				Object recordResult = mainSource.doRecordRestore(obj);

				// A restore may return a list of records. The list is flattened into the result,
				// and arg.recordCounts is overwritten with its size, so the caller's arg changes;
				// with several list results, the last size wins. A single-object result leaves the
				// count as it was passed in.
				if (recordResult instanceof List) {
					List<?> list = (List<?>) recordResult;
					listResult.addAll(list);
					arg.recordCounts = list.size();
				} else {
					listResult.add(recordResult);
				}

			}
			result.dataResult = listResult;
			result.aliasList = this.getAliasList(listResult, result.groupAlias);
		} else {
			result.dataResult = null;
			result.aliasList = null;
		}
		result.recordCounts = arg.recordCounts;
		return result;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////// Do DataTip Field ///////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	public final String doDataTip(String fieldName, CommandArg arg) {
		// Field tips, lookups and main-form resolution for the group are handed to the main source
		// with the arguments unchanged.
		return mainSource.doDataTip(fieldName, arg);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////// Do OpenLookup Of Field /////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	public final CommandResult doOpenLookup(String fieldName, CommandArg arg) {
		return mainSource.doOpenLookup(fieldName, arg);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////// CRUD Group Form. 检查并获取Group Main Form Name /////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	public final OpenMainFormArg doMainForm(String fieldName, CommandArg commandArg, OpenMainFormArg openMainFormArg) {
		return mainSource.doMainForm(fieldName, commandArg, openMainFormArg);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////// Execute Query ///////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////
	public final FormDataSourceGroupResult executeQuery(CommandArg arg, Object obj, boolean dataPaging, int startIndex,
			int pageSize, boolean fromFirst) {
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = this.groupAlias;
		// The result holds this group's own aliasList object, not a copy, so the clear and add
		// below also change the group's list for later calls.
		result.aliasList = this.aliasList;
		// obj is converted into the QueryTable that the steps below adjust before HQL is
		// generated.
		QueryTable queryTable = QueryBuilder.getQueryTableFromObject(obj);
		// Aggregate and pivot sources return grouped rows, so the group-by and aggregation lists
		// start empty. Each grouped row still carries recId, as Max(RecId), and recVersion, as the
		// constant 1. The index ordering from initQueryTable is dropped.
		if (mainSource.isAggregateTable() || mainSource.isPivot()) // 聚集表或透视表
		{
			queryTable.queryGroupBy = new ArrayList<>();
			queryTable.queryAggregation = new ArrayList<>();
			QueryAggregationItem recIdAggregationItem = queryTable.createAggregationItem(QueryAggregationType.Max,
					"RecId");
			recIdAggregationItem.aliasName = StringHelper.lowerFirst("RecId");
			QueryAggregationItem recVersionAggregationItem = queryTable.createAggregationItem(QueryAggregationType.Const,
					"RecVersion");// 设置常量1
			recVersionAggregationItem.constValue = 1L;
			recVersionAggregationItem.aliasName = StringHelper.lowerFirst("RecVersion");
			queryTable.queryOrderBy.clear();
		}
		// MixedService and then the main source's beforeExecuteQuery receive queryTable in this
		// order, and both run before the HQL is built, so any change they make is part of the
		// query.
		ObjectContainer.getInstance(MixedService.class).injectionExecuteQuery(this.formDataSources.form, mainSource.alias, mainSource.tableName, arg, queryTable);
		mainSource.beforeExecuteQuery(arg, queryTable);
		QueryHqlObject queryObject = QueryBuilder.createQueryHqlObject(queryTable);
		String hql = queryObject.hql;
		// Aggregate or pivot rows belong to the group as a whole, so the group alias becomes the
		// only returned alias.
		if (queryObject.isAggregate || mainSource.isPivot()) {
			result.aliasList.clear();
			result.aliasList.add(this.groupAlias);
		}
		// The builder returns the #null# marker when there is nothing to query. That path returns
		// an empty list with recordCounts 0 and skips all row processing, but afterExecuteQuery
		// still runs.
		if (!"#null#".equals(hql)) {
			// Pivot: a stripped copy of the query, grouped only by the pivot column, runs first to
			// find the distinct column values. Grouping, aggregation and ordering are cleared on
			// the copy and on its direct joins, so the copy returns just those values.
			if (mainSource.isPivot()) {// 透视表
				List<Map<String, String>> pivotColumnValues = new ArrayList<>();
				QueryTable qt_pivotColumn = queryTable.copy();
				qt_pivotColumn.queryAggregation.clear();
				qt_pivotColumn.queryGroupBy.clear();
				qt_pivotColumn.queryOrderBy.clear();
				ArrayList<QueryTable> queryJoins = qt_pivotColumn.queryJoins;
				for (QueryTable joinQueryTable : queryJoins) {
					joinQueryTable.queryAggregation.clear();
					joinQueryTable.queryGroupBy.clear();
					joinQueryTable.queryOrderBy.clear();// 清除排序项
				}
				// 透视表，动态列的设置
				qt_pivotColumn.createGroupByItem(mainSource.getPivotColumn());
				QueryHqlObject pivotColumnQueryObject = QueryBuilder.createQueryHqlObject(qt_pivotColumn);
				List<Object> pivotColumnValueObjects = DAOHelper.getPropertiesList(pivotColumnQueryObject.hql, pivotColumnQueryObject.params);

				// The main source decides the column order, and null or blank values are dropped
				// afterwards.
				mainSource.sortPivotColumns(pivotColumnValueObjects);

				ListIterator<Object> iterator = pivotColumnValueObjects.listIterator();
				while (iterator.hasNext()) {
					Object valueObject = iterator.next();
					String valueText = valueObject == null ? "" : valueObject.toString();
					if(StringUtils.isNotBlank(valueText.toString())) {
						Map<String, String> pivotValueItem = new HashMap<>();
						pivotValueItem.put("columnLabel", valueText);
						// The data key comes from the label's hash. For example, label A has
						// hashCode 65 and gets dataKey alias_65.
						pivotValueItem.put("dataKey", "alias_" + valueText.hashCode());
						pivotColumnValues.add(pivotValueItem);
					}
				}
				// Each value adds one aggregated field to the main query. With alias t, pivot
				// column month, aggregated column amount and value O'Brien, the text is
				// <type>(case when t.month='O''Brien' then t.amount end), where <type> is the name
				// of the pivot aggregated type. Quotes are doubled so the value stays inside the
				// literal.
				for (Map<String, String> pivotColumnValueItem : pivotColumnValues) {
					// 列值中的单引号需转义
					QueryField queryField = new QueryField(String.format("%s(case when %s.%s='%s' then %s.%s end)", mainSource.getPivotAggregatedType().name(),
							mainSource.alias, mainSource.getPivotColumn(), pivotColumnValueItem.get("columnLabel").replace("'", "''"), mainSource.alias,
					mainSource.getPivotAggregatedColumn()), pivotColumnValueItem.get("dataKey"));
					queryTable.queryFields.add(queryField);
				}
				// 主查询的动态列设置
				queryObject = QueryBuilder.createQueryHqlObject(queryTable);
				// Dynamic columns are reported under the main alias and then under the aggregated
				// column name, and only when at least one value was found.
				if (pivotColumnValues.size() > 0) {
					Map<String, List<Map<String, String>>> formDataSourceDynamicColumns = new HashMap<>();
					formDataSourceDynamicColumns.put(mainSource.getPivotAggregatedColumn(), pivotColumnValues);
					result.dynamicColumns.put(mainSource.alias, formDataSourceDynamicColumns);
				}
			}
			result.fillResultByExecuteQuery(queryObject, dataPaging, startIndex, pageSize, fromFirst,false);
			// Plain sources: when the query returns whole entities, each row becomes a map, or for
			// multi-entity rows an array of maps, and any other value passes through unchanged.
			// Otherwise the record list is converted using the alias list and the query's field
			// names.
			if (!mainSource.isAggregateTable() && !mainSource.isPivot()) // 非聚集表且非透视表
			{
				if(queryObject.getOutEntityAliasNames().size()>0)
				{
					List<String> outAliasNames = queryObject.getOutEntityAliasNames();
					GOT_Form formNode = ObjectContainer.getInstance(GOTManager.class).getForm(this.mainSource.formId);
					List<Object> dataMapList=new ArrayList<>();
					List<Object> dataResult = (List<Object>)result.dataResult;
					for (Object object : dataResult) {
						if(object instanceof DravedorRecord){
							Map<String, Object> dataMap = ((DravedorRecord) object).castToMap();
							dataMapList.add(dataMap);
						}else if(object instanceof Object[]){
							// Array positions match outAliasNames, so element i is the entity of
							// the data source named outAliasNames.get(i). For join sources, fields
							// whose isFetch is false are removed from that entity's map.
							Object[] datas = (Object[])object;
							List<Object> dataItems = new ArrayList<>();
							for (int i=0;i<datas.length;i++) {
								Object dataObject=datas[i];
								if(dataObject instanceof DravedorRecord) {
								   Map<String, Object> dataMap = ((DravedorRecord) dataObject).castToMap();
								   GOT_Form.FormDataSource formDataSourceNode = formNode.getFormDataSourceByName(outAliasNames.get(i));
								   if (formDataSourceNode instanceof GOT_Form.FormDataSourceJoin){
									   List<GOT_Form.FormDataSource.FormDataSourceField> dataSourceFields = formDataSourceNode.getDataSourceFields();
									   for (GOT_Form.FormDataSource.FormDataSourceField formDataSourceField : dataSourceFields) {
										   if (!formDataSourceField.isFetch()){
											   String dataKey = StringHelper.lowerFirst(formDataSourceField.getName());
											   // A dotted name targets a component map. For
											   // Address.City, the part before the dot keys the
											   // component map and the part after it, passed
											   // through lowerFirst, is the key removed. A missing
											   // component map is skipped.
											   if (dataKey.contains(".")){
													String[] dataKeys = dataKey.split("\\.");
													   Map<String, Object>  componentValue = (Map<String, Object>)dataMap.get(dataKeys[0]);
													   if (componentValue!=null && componentValue.containsKey(StringHelper.lowerFirst(dataKeys[1]))){
														   componentValue.remove(StringHelper.lowerFirst(dataKeys[1]));
													   }
											   }else {
												   dataMap.remove(dataKey);
											   }
										   }
									   }
								   }
								   dataItems.add(dataMap);
								}else {
									dataItems.add(dataObject);
								}
							}
							dataMapList.add(dataItems.toArray(new Object[dataItems.size()]));
						}else{
							dataMapList.add(object);
						}
					}
					result.dataResult=dataMapList;
				}else {
					result.dataResult = RecordUtil.convertRecordListToMapList((List<DravedorRecord>) result.dataResult, result.aliasList, queryObject.names);
				}
			} else // 聚集表或透视表转换成Map
			{
				result.dataResult = RecordUtil.convertRecordListToMapList((List<DravedorRecord>) result.dataResult, result.aliasList, queryObject.names);
			}
			// Data methods add computed values to each row. Outside debug mode, non-aggregate
			// results go through convertRecordListToMapList once more before the methods run.
			if (mainSource.listDataMethods != null && mainSource.listDataMethods.size() > 0) {
				if (!FrameworkEnvironment.isDebug() && !mainSource.isAggregateTable()) {
					result.dataResult = RecordUtil.convertRecordListToMapList((List<DravedorRecord>) result.dataResult, result.aliasList, queryObject.names);
				}
				List<?> dataList = (List<?>) result.dataResult;
				for (Object dataObject : dataList) {
					try {
						Map<String,Object> map = null;
						// With one alias, each row is the map itself. With two or more, each row
						// is an array whose first element is the main map. With no aliases, map
						// stays null.
						if(result.aliasList.size()==1){
							map=(Map)dataObject;
						}else if(result.aliasList.size()>=2){
							map=(Map)((Object[])dataObject)[0];
						}
						// Each method's value is stored in the row under its name minus the first
						// 11 characters, passed through lowerFirst. For example, dataMethod_Total
						// stores its value under lowerFirst applied to Total.
						for (String methodName : mainSource.listDataMethods) {
							// Ordinary tables get a DravedorRecord built from the row map. Aggregate
							// tables get the map itself, and their methods must take a Map
							// parameter.
							if (!mainSource.isAggregateTable()) {
								DravedorRecord record = DravedorRecordHelper.castRecordWithoutDoFieldFormat(map,
										mainSource.getTableClass());
								Method method = mainSource.getClass().getMethod(methodName, DravedorRecord.class);
								map.put(StringHelper.lowerFirst(methodName.substring(11)), method.invoke(mainSource, record));
							}
							// 聚集表的话，传Map进去，而不是传GongqiRecord
							else {
								Method method = null;
								try {
									// Aggregate sources must declare the method with a Map
									// parameter, and a missing Map overload is reported with a
									// message saying so.
									method = mainSource.getClass().getMethod(methodName, Map.class);
								} catch (NoSuchMethodException e) {
									throw new ERPException(ERPExceptionType.ERROR, "聚集表dataMethod_方法的参数应定义为Map<String, Object> record，而不是常规的GongqiRecord record");
								}
								map.put(StringHelper.lowerFirst(methodName.substring(11)), method.invoke(mainSource, map));
							}
						}
					} catch (Exception e) {
						// An ERPException thrown directly here, such as the parameter error above,
						// passes through unchanged. Failures inside an invoked method arrive
						// wrapped by Method.invoke and are wrapped again in ERPException.
						if (e instanceof ERPException) {
							throw (ERPException) e;
						} else {
							throw new ERPException(e);
						}
					}
				}
			}
		} else { // 返回一个空表
			result.dataResult = new ArrayList<DravedorRecord>();
			result.recordCounts = 0;
		}
		// Runs on every path, including the empty #null# result, and its CommandResult replaces
		// whatever the result held.
		result.commandResult = mainSource.afterExecuteQuery(arg, (List<Object>) result.dataResult);
		return result;
	}

	/**
	 * 根据返回的返回类型是对象和结果，确定回调的aliasList
	 * 
	 * @param listResult
	 * @param groupAlias
	 * @return
	 */
	private ArrayList<String> getAliasList(List<Object> listResult, String groupAlias) {
		// Only the first element decides. A DravedorRecord, or a map holding "recId", is a single
		// record of this group. Any other map's keys are taken as aliases. Null or empty input
		// gives an empty list, not null.
		ArrayList<String> list = new ArrayList<String>();
		if (listResult != null && listResult.size() > 0) {
			Object obj = listResult.get(0);
			if (obj instanceof DravedorRecord) {
				list.add(groupAlias);
			} else if (obj instanceof Map<?, ?>) {
				Map<?, ?> mapObj = (Map<?, ?>) obj;
				// 单条记录的Map
				if (mapObj.containsKey("recId")) {
					list.add(groupAlias);
				} else {
					// 否则获取Map中的key作为alias
					Iterator<?> itObj = mapObj.keySet().iterator();
					while (itObj.hasNext()) {
						list.add((String) itObj.next());
					}
				}
			}
		}
		return list;
	}

	/**
	 * 如果返回的任务中包含客户端命令，则不自动保存记录
	 * 
	 * @param result
	 */
	private void calcIsAutoSaveRecord(FormDataSourceGroupResult result) {
		if (result == null) {
			return;
		}
		// Scanning stops at the first task whose cmd is in the list. If none matches,
		// autoSaveRecord keeps its value. A null result or a missing task list changes nothing.
		CommandResult cr = result.commandResult;
		if (cr != null && cr.tasks != null) {
			for (CommandTask task : cr.tasks) {
				String cmd = task.cmd;
				if (cmd.equals("alert") || cmd.equals("fadeInfo") || cmd.equals("openForm")
						|| cmd.equals("closeForm") || cmd.equals("doCloseForm")
						|| cmd.equals("recordSave") || cmd.equals("recordDelete")
						|| cmd.equals("recordNew") || cmd.equals("recordRestore")
						|| cmd.equals("executeQuery") || cmd.equals("fetchAll")
						|| cmd.equals("restoreParent") || cmd.equals("openURL")
						|| cmd.equals("openResource") || cmd.equals("formCmd") || cmd.equals("js")
						|| cmd.equals("npapi") || cmd.equals("showDialog") || cmd.equals("tmpRecordAdd")
						|| cmd.equals("tmpRecordClear") || cmd.equals("tmpRecordDelete")
						|| cmd.equals("updateQuery") || cmd.equals("showImage")
						|| cmd.equals("fileUpload") || cmd.equals("fileDownload")
						|| cmd.equals("focusIn") || cmd.equals("switchToTabPage")
						|| cmd.equals("parentCmdResult") || cmd.equals("clientRecordRemove")
						|| cmd.equals("showClipboard") || cmd.equals("locateRecord")
						|| cmd.equals("buttonOk")) {
					result.autoSaveRecord = false;
					break;
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////// Do Field Modified /////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////
	public final FormDataSourceGroupResult doFieldModified(String editorName, String fieldName, Object oldValue,
			Object newValue, CommandArg commandArg, FormDataSourceGroupArg arg) {
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		// Exactly one record is required, so a count of 0 is rejected as well as a count of
		// several.
		if (arg.recordCounts != 1) {
			throw new ERPException(ERPExceptionType.WARN, "当执行fieldModified时，recordCounts必须为1");
		}
		Map<String, Object> map = (Map<String, Object>) arg.arg;
		List<Object> listResult = new ArrayList<Object>();
		// No transaction bracket is used here. The autosave decision below reads the tasks the
		// main source added to result.commandResult during this call.
		for (Object obj : map.values()) {
			Object recordResult = mainSource.doFieldModified(commandArg, editorName, fieldName, oldValue, newValue,
					obj, result.commandResult);
			listResult.add(recordResult);
		}
		this.calcIsAutoSaveRecord(result);
		result.dataResult = listResult;
		if (result.dataResult == null) {
			result.aliasList = null;
		} else {
			result.aliasList = this.getAliasList(listResult, result.groupAlias);
		}
		result.recordCounts = 1;
		return result;
	}

	public final FormDataSourceGroupResult doLookup(CommandArg arg, String fieldName, String filterFieldName, String baseFilter, Object baseRecord, Object queryObject, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
		// baseRecord must be a Map, or null, to pass this cast. Every other argument goes straight
		// to the main source, which builds the result itself.
		return mainSource.doLookup(arg, fieldName, filterFieldName, baseFilter, (Map<String,Object>)baseRecord, queryObject, dataPaging, startIndex, pageSize, fromFirst);
	}

	/**刷新lookup结果，委托给主数据源*/
	public final FormDataSourceGroupResult doLookupRefresh(CommandArg arg, String baseTableName, DravedorRecord baseRecord, String filterFieldName, String baseFilter, QueryTable queryTable, String fieldName, boolean dataPaging, int pageSize) {
		return mainSource.doLookupRefresh(arg, baseTableName, baseRecord, filterFieldName, baseFilter, queryTable, fieldName, dataPaging, pageSize);
	}
}
