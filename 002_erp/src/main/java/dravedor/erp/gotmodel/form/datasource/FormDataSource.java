/*
 * Connects one data source node of a form to its record table and runs record, lookup and data-tip
 * work against it. `init` reads the form and table model, resolves the record class, and builds
 * the field-type, not-null, lookup and data-tip maps; the `doRecord*`, `doFieldModified`,
 * `doLookup` and `doDataTip` entry points then read those maps. Records pass through
 * `MixedService` injection calls and overridable before/after hooks. Per-field behaviour is found
 * by reflection on public methods named with prefixes such as `dataMethod_`, `mainForm_`,
 * `openLookup_`, `dataTip_`, `modifiedField_` and `lookup_`, with dots in field names turned into
 * underscores. `init` must run first, and `group` and `queryTable` must be assigned before results
 * are built or lookups run.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.GOTModel;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.gotnode.GOT_Property_AllowEdit;
import dravedor.erp.gotmodel.gotnode.GOT_Property_Boolean;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RelationType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryAggregationType;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryOrderByItem;
import dravedor.erp.gotmodel.query.QueryRelationItem;
import dravedor.erp.gotmodel.query.QueryRelationJoinMode;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryWhereItem;
import dravedor.erp.gotmodel.services.MixedService;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.FieldKeyValue;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;
import dravedor.erp.gotmodel.util.SysDateHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class FormDataSource implements GOTModel {
	/**
	 * Used only by `doLookup`, to log a failed attempt to find the page that holds the filtered
	 * row.
	 */
	private Logger log = Logger.getLogger(FormDataSource.class);
	/**
	 * Set by `init` from the node's form. It is used to fetch the form again in `isMain` and
	 * `checkLookupField`, and to skip lookups whose reference menu opens this same form.
	 */
	String formId;
	public String id;
	public String tableId;
	public String tableName;
	public String alias;

	/**
	 * Record class resolved in `init` by table name through `LayerClassLocator`. It is used for
	 * every load by RecId and for creating new records in `getNewRecord`.
	 */
	private Class<? extends DravedorRecord> tableClass;
	/**
	 * Holds the name of the relation-type or join-type enum constant, or an empty string for a
	 * root source that has no relation source.
	 */
	public String joinType;
	public FormDataSource joinSource;
	public FormDataSourceGroup group;
	/**
	 * The three lookup maps share keys: a field name, or "field.item" for a component part. They
	 * hold the data type id, the HQL that finds the referenced row, and the referenced field whose
	 * value is copied back. They are filled only for editable fields.
	 */
	public Map<String, String> lookupDataTypes;
	public Map<String, QueryHqlObject> lookupQho;
	public Map<String, String> lookupFills;
	/**
	 * Field name to data type, built from the data source fields and then overridden by editors
	 * that have a data method; `getFieldType` and `doFieldModified` read it.
	 */
	protected Map<String, DravedorDataType> mapEditorType;

	/**
	 * Filled for every field whose string type points at a reference table, editable or not. It
	 * holds the same query as `lookupQho` and the list of reference fields joined into the tip
	 * text.
	 */
	public Map<String, QueryHqlObject> dataTipQho;
	public Map<String, List<String>> dataTipFields;
	// Enum:xxx
	public Map<String, List<String>> dataTipFieldsType;

	/**
	 * Set from the table definition in `init` or by `setTempTable`. When true, save and delete
	 * skip database writes, new records get RecVersion 0, and `doLookupRefresh` returns an empty
	 * result.
	 */
	boolean isTempTable = false;
	/**
	 * When set, `getResultObject` throws instead of returning a record, which blocks new, save and
	 * delete results for this source.
	 */
	private boolean isAggregateTable = false;

	/**
	 * Turned on only by `setPivot`, and never reset. While set, `doRecordSave` and
	 * `doRecordDelete` skip database writes.
	 */
	private boolean pivot = false;
	private String pivotColumn;
	private QueryAggregationType pivotAggregatedType;
	private String pivotAggregatedColumn;
	/**
	 * Not set by `init`. `getResultObject` reads its joins and `setTempTable` marks it, so it must
	 * be assigned before either is called.
	 */
	public QueryTable queryTable;

	/**
	 * Filled by `initNotNullFields`; `checkNotNull` reports each listed field whose value counts
	 * as empty, using its label from `notNullLabels`.
	 */
	protected List<String> notNullFields;
	protected Map<String, String> notNullLabels;

	/**
	 * A blank name throws `NullPointerException` instead of returning null; a name with no entry
	 * returns null. `mapEditorType` exists only after `init`.
	 */
	public final DravedorDataType getFieldType(String fieldName) {
		if (StringUtils.isBlank(fieldName)) {
			throw new NullPointerException("字段名称不允许为空");
		}
		return mapEditorType.get(fieldName);
	}

	public boolean isTempTable() {
		return isTempTable;
	}

	public boolean isAggregateTable() {
		return isAggregateTable;
	}

	/**
	 * Fetches the form node from `GOTManager` on every call instead of caching the answer. Returns
	 * true only when this source's node is a `FormDataSourceRoot`, and throws with a message
	 * naming the form and source when either node is missing.
	 */
	public boolean isMain() {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Form formEntity = gotManager.getForm(formId);
		Objects.requireNonNull(formEntity, String.format("Form【%s】实体节点不存在", formId));

		GOT_Form.FormDataSource formDataSourceNode = formEntity.getFormDataSource(id);
		Objects.requireNonNull(formDataSourceNode, String.format("FormDataSource【%s  %s】实体节点不存在", formId, id));
		if (formDataSourceNode instanceof GOT_Form.FormDataSourceRoot) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isPivot() {
		return pivot;
	}

	public final String getPivotColumn() {
		return pivotColumn;
	}

	public final QueryAggregationType getPivotAggregatedType() {
		return pivotAggregatedType;
	}

	public final String getPivotAggregatedColumn() {
		return pivotAggregatedColumn;
	}

	/**
	 * Stores the pivot column and the aggregation settings as given, without checking them.
	 */
	public final void setPivot(String pivotColumn, QueryAggregationType pivotAggregatedType,
			String pivotAggregatedColumn) {
		this.pivot = true;
		this.pivotColumn = pivotColumn;
		this.pivotAggregatedType = pivotAggregatedType;
		this.pivotAggregatedColumn = pivotAggregatedColumn;
	}

	protected void sortPivotColumns(List<Object> pivotColummns) {

	}

	/**
	 * For one field, or a "field.item" component path, builds the HQL that finds the referenced
	 * row by the typed value. It always records that query as a data tip when it gets past the
	 * early returns, and also as a lookup when the field is editable. It returns without recording
	 * anything when the first path segment is not a table field, the data type is not a string
	 * type, the type has no main table or relation, or the relation's menu item opens this same
	 * form.
	 */
	private void setLookupAndDataTipList(String dataTypeId, String fieldName, boolean allowEdit) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Table table = gotManager.getTable(tableId);

		String firstFieldName;
		// Component paths are checked against the table by their first segment only, so
		// "Addr.Code" looks up the table field "Addr".
		if (fieldName.indexOf(".") != -1) {
			firstFieldName = fieldName.split("[.]")[0];
		} else {
			firstFieldName = fieldName;
		}

		GOT_Table.TableField field = table.getTableFieldByName(firstFieldName);
		if (field == null) {
			return;
		}

		GOT_DataType dataType = gotManager.getDataType(dataTypeId);
		if (!(dataType instanceof GOT_DataTypeString)) {
			return;
		}

		GOT_DataTypeString dataTypeString = (GOT_DataTypeString) dataType;

		if (!dataTypeString.hasMainTable()) {
			return;
		}

		if (dataTypeString.getDataTypeRelation() == null) {
			return;
		}

		GOT_MenuItem refMenuItem = dataTypeString.getDataTypeRelation().getRefMenuItem();
		// A type whose reference menu opens this same form gets neither a lookup nor a data tip.
		if (refMenuItem != null && refMenuItem.getRefForm() != null) {
			GOT_Form refForm = refMenuItem.getRefForm();
			if (refForm != null && refForm.getId().equals(formId)) {
				return;
			}
		}

		// Only component fields carry a filter field; when both it and the reference filter field
		// exist, the query gets a second named parameter.
		GOT_Table.TableField filterField = null;
		if (field instanceof GOT_Table.TableFieldComponent) {
			filterField = ((GOT_Table.TableFieldComponent) field).getFilterField();
		}

		GOT_Table mainTable = dataTypeString.getRefTable();
		if (mainTable == null) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("DataType【%s】Table未设置", dataTypeString.getName()));
		}
		GOT_Table.TableField mainTableField = dataTypeString.getRefField();
		if (mainTableField == null) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("DataType【%s】Field未设置", dataTypeString.getName()));
		}
		GOT_Table.TableField mainTableFilterField = dataTypeString.getRefFilterField();

		// Each fixed relation item narrows the query by a constant, so lookups only find rows that
		// match every fixed value.
		String fixed = "";
		List<GOT_DataTypeString.DataTypeRelation.DataTypeRelationItemFixed> relationItems = dataTypeString
				.getDataTypeRelation().getRelationItems();
		for (GOT_DataTypeString.DataTypeRelation.DataTypeRelationItemFixed dataTypeRelationItemFixed : relationItems) {
			GOT_Table.TableField refTableField = dataTypeRelationItemFixed.getRefTableField();

			String fixedFieldValue = dataTypeRelationItemFixed.getFixedValue();
			if (refTableField.getDravedorDataType() != DravedorDataType.TypeBoolean
					&& refTableField.getDravedorDataType() != DravedorDataType.TypeLong
					&& refTableField.getDravedorDataType() != DravedorDataType.TypeDecimal
					&& refTableField.getDravedorDataType() != DravedorDataType.TypeEnum) {
				// Boolean, Long, Decimal and Enum fixed values are inserted bare. Every other type
				// is quoted as an HQL string.
				fixedFieldValue = String.format("'%s'", fixedFieldValue);
			}
			// Items are appended in list order; for example, a string field Status with fixed
			// value A gives " AND t.Status='A'", while a Long field with 5 gives " AND t.Qty=5".
			fixed += String.format(" AND t.%s=%s", refTableField.getName(), fixedFieldValue);
		}

		String hql;
		// The typed value binds to `autoFlag0` and the record's filter value binds to
		// `filterField`; `checkLookupField` and `getDataTip` use these names when `qho.params` is
		// null. With reference field Code the query reads "from <entity> t where
		// t.Code=:autoFlag0" followed by any fixed conditions.
		if (filterField == null || mainTableFilterField == null) {
			hql = String.format("from %s t where t.%s=:autoFlag0 %s",
					MappingUtils.getMappingEntityName(mainTable.getName()), mainTableField.getName(), fixed);
		} else {
			hql = String.format("from %s t where t.%s=:filterField and t.%s=:autoFlag0 %s",
					MappingUtils.getMappingEntityName(mainTable.getName()), mainTableFilterField.getName(),
					mainTableField.getName(), fixed);
		}

		QueryHqlObject qho = new QueryHqlObject();
		qho.hql = hql;
		// `filterField` names the field on this table and `mainTableFilterField` names the one on
		// the reference table; callers read the first to fill the `filterField` parameter.
		if (filterField != null && mainTableFilterField != null) {
			qho.filterField = filterField.getName();
			qho.mainTableFilterField = mainTableFilterField.getName();
		}
		ArrayList<String> listDataTips = new ArrayList<>();

		// The tip shows the reference table's auto-lookup field group when it has items; otherwise
		// it shows just the reference field.
		List<GOT_Table.TableFieldGroupItem> tableFieldGroupItems = mainTable.getAutoLookupFieldGroup()
				.getTableFieldGroupItems();
		if (!tableFieldGroupItems.isEmpty()) {
			for (GOT_Table.TableFieldGroupItem tableFieldGroupItem : tableFieldGroupItems) {
				GOT_Table.TableField refTableField = tableFieldGroupItem.getRefTableField();
				listDataTips.add(refTableField.getName());
			}
		} else {
			listDataTips.add(mainTableField.getName());
		}

		this.dataTipQho.put(fieldName, qho);
		this.dataTipFields.put(fieldName, listDataTips);

		ArrayList<String> listDataTipsType = new ArrayList<>();
		// Enum fields are stored as "Enum:" plus the enum name, so `getDataTip` can turn the
		// stored number into a label. An enum field with no enum entity throws.
		for (String s : listDataTips) {
			GOT_Table.TableField lookupField = mainTable.getTableFieldByName(s);
			if (lookupField.getDravedorDataType() == DravedorDataType.TypeEnum) {
				GOT_Table.TableFieldEnum tableFieldEnum = (GOT_Table.TableFieldEnum) lookupField;
				GOT_Enum enumEntity = tableFieldEnum.getEnumEntity();
				if (enumEntity != null) {
					listDataTipsType.add("Enum:" + enumEntity.getName());
				} else {
					throw new ERPException(ERPExceptionType.WARN, String.format("%s表%s字段继承错误", mainTable.getName(),
							tableFieldEnum.getName()));
				}
			} else {
				listDataTipsType.add(lookupField.getDravedorDataType().getValue());
			}
		}

		this.dataTipFieldsType.put(fieldName, listDataTipsType);

		// Fields marked never-editable keep their data tip but get no lookup, so `modifiedField`
		// does not validate them against the reference table.
		if (!allowEdit) {
			return;
		}

		// The reference field of its own table gets no lookup. An example is Code on the very
		// table its type points to, which would otherwise be looked up against its own rows.
		if (this.tableName.equals(mainTable.getName()) && fieldName.equals(mainTableField.getName())) {
			return;
		}

		this.lookupDataTypes.put(fieldName, dataTypeId);
		this.lookupQho.put(fieldName, qho);
		this.lookupFills.put(fieldName, mainTableField.getName());
	}

	/**
	 * A null node leaves the object unchanged. The order is fixed: the table id and name must be
	 * set before `getLookupMap` reads the table, and the maps are built only after the record
	 * class is found.
	 */
	public final void init(GOT_Form.FormDataSource dataSourceNode) {
		if (dataSourceNode == null) {
			return;
		}
		this.formId = dataSourceNode.getForm().getId();
		this.id = dataSourceNode.getId();
		this.alias = dataSourceNode.getName();

		GOT_Table table = dataSourceNode.getRefTable();
		this.tableId = table.getId();
		this.tableName = table.getName();

		// A root node with no relation source gets an empty join type; every node that is neither
		// a root nor a join throws.
		if (dataSourceNode instanceof GOT_Form.FormDataSourceRoot) {
			GOT_Form.FormDataSourceRoot formDataSourceRoot = (GOT_Form.FormDataSourceRoot) dataSourceNode;
			if (formDataSourceRoot.getRelationSource() == null) {
				this.joinType = "";
			} else {
				GOT_Property_RelationType relationType = formDataSourceRoot.getRelationType();
				this.joinType = relationType.name();
			}
		} else if (dataSourceNode instanceof GOT_Form.FormDataSourceJoin) {
			GOT_Form.FormDataSourceJoin formDataSourceJoin = (GOT_Form.FormDataSourceJoin) dataSourceNode;
			this.joinType = formDataSourceJoin.getJoinType().name();
		} else {
			throw new ERPException(ERPExceptionType.ERROR,
					"不支持的数据源类型：" + this.formId + "." + dataSourceNode.getId());
		}

		if (table.isTemporary()) {
			this.isTempTable = true;
		}
		// Any failure to resolve the record class is wrapped in an `ERPException` that names the
		// table.
		try {
			this.tableClass = (Class<? extends DravedorRecord>) ObjectContainer.getInstance(LayerClassLocator.class)
					.getLayerClass(LayerClassType.Table, this.tableName);
		} catch (Throwable e) {
			throw new ERPException(String.format("初始化数据源失败，无法找到表%s的定义", this.tableName), e);
		}

		initEditorType(dataSourceNode);
		initNotNullFields(dataSourceNode);
		// `getListDataMethods` appends to `listDataMethods` without clearing it, so each call to
		// `init` adds the names again. `getLookupMap` replaces its maps.
		this.getListDataMethods();
		this.getLookupMap();
	}

	/**
	 * Only String, Long, Decimal, Date, Time and DateTime fields can be required; fields of any
	 * other type are never checked. Each node is cast to the subclass that matches its reported
	 * data type, so the two must agree.
	 */
	private void initNotNullFields(GOT_Form.FormDataSource dataSourceNode) {
		notNullFields = new ArrayList<String>();
		notNullLabels = new HashMap<String, String>();
		List<GOT_Form.FormDataSource.FormDataSourceField> dataSourceFields = dataSourceNode.getDataSourceFields();
		for (GOT_Form.FormDataSource.FormDataSourceField formDataSourceField : dataSourceFields) {
			boolean notnull = false;
			if (formDataSourceField.getDataType() == DravedorDataType.TypeString) {
				GOT_Form.FormDataSource.FormDataSourceFieldString actualDataSourceField = (GOT_Form.FormDataSource.FormDataSourceFieldString) formDataSourceField;
				notnull = actualDataSourceField.isNotNull();
			} else if (formDataSourceField.getDataType() == DravedorDataType.TypeLong) {
				GOT_Form.FormDataSource.FormDataSourceFieldLong actualDataSourceField = (GOT_Form.FormDataSource.FormDataSourceFieldLong) formDataSourceField;
				notnull = actualDataSourceField.getNotNull();
			} else if (formDataSourceField.getDataType() == DravedorDataType.TypeDecimal) {
				GOT_Form.FormDataSource.FormDataSourceFieldDecimal actualDataSourceField = (GOT_Form.FormDataSource.FormDataSourceFieldDecimal) formDataSourceField;
				notnull = actualDataSourceField.getNotNull();
			} else if (formDataSourceField.getDataType() == DravedorDataType.TypeDate) {
				GOT_Form.FormDataSource.FormDataSourceFieldDate actualDataSourceField = (GOT_Form.FormDataSource.FormDataSourceFieldDate) formDataSourceField;
				notnull = actualDataSourceField.getNotNull();
			} else if (formDataSourceField.getDataType() == DravedorDataType.TypeTime) {
				GOT_Form.FormDataSource.FormDataSourceFieldTime actualDataSourceField = (GOT_Form.FormDataSource.FormDataSourceFieldTime) formDataSourceField;
				notnull = actualDataSourceField.getNotNull();
			} else if (formDataSourceField.getDataType() == DravedorDataType.TypeDateTime) {
				GOT_Form.FormDataSource.FormDataSourceFieldDateTime actualDataSourceField = (GOT_Form.FormDataSource.FormDataSourceFieldDateTime) formDataSourceField;
				notnull = actualDataSourceField.getNotNull();
			}
			if (notnull) {
				this.notNullFields.add(formDataSourceField.getName());
				this.notNullLabels.put(formDataSourceField.getName(), formDataSourceField.getLabel());
			}
		}
	}

	/**
	 * Data source fields go in first. An editor then overrides the entry with its own name only
	 * when it is not inherited, is bound to this data source, and has a non-blank data method.
	 */
	private void initEditorType(GOT_Form.FormDataSource dataSourceNode) {
		this.mapEditorType = new HashMap<String, DravedorDataType>();
		List<GOT_Form.FormDataSource.FormDataSourceField> dataSourceFields = dataSourceNode.getDataSourceFields();
		for (GOT_Form.FormDataSource.FormDataSourceField formDataSourceField : dataSourceFields) {
			this.mapEditorType.put(formDataSourceField.getName(), formDataSourceField.getDataType());
		}

		List<GOT_Form.FormDesign.FormItem_Editor> formItemEditors = dataSourceNode.getForm().getFormDesign()
				.getFormItemsByType(GOT_Form.FormDesign.FormItem_Editor.class);
		for (GOT_Form.FormDesign.FormItem_Editor formItem_Editor : formItemEditors) {
			if (formItem_Editor.hasExtends()) {
				continue;
			}

			GOT_Form.FormDataSource editorRefDataSource = formItem_Editor.getRefDataSource();
			if (editorRefDataSource == null) {
				continue;
			}

			if (!editorRefDataSource.getId().equals(dataSourceNode.getId())) {
				continue;
			}

			if (StringUtils.isNotBlank(formItem_Editor.getDataMethod())) {
				this.mapEditorType.put(formItem_Editor.getName(), formItem_Editor.getDataType());
			}
		}
	}

	/**
	 * Scans public methods, inherited ones included. `listDataMethods` stays null when none start
	 * with "dataMethod_", and `getObject` checks this to decide whether to turn records into maps.
	 */
	private void getListDataMethods() {
		for (Method method : this.getClass().getMethods()) {
			if (method.getName().startsWith("dataMethod_")) {
				if (this.listDataMethods == null) {
					this.listDataMethods = new ArrayList<>();
				}
				this.listDataMethods.add(method.getName());
			}
		}
	}

	/**
	 * The argument is not read; the new result has `executeQuery` called on it before it is
	 * returned.
	 */
	public final CommandResult linkActive(CommandArg arg) {
		CommandResult result = new CommandResult();

		result.executeQuery();

		return result;
	}

	/**
	 * Passes the owning form, the alias and the table name to the injection service and returns
	 * its result unchanged.
	 */
	public CommandResult clientActiveRecord(CommandArg arg) {
		MixedService mixedService = ObjectContainer.getInstance(MixedService.class);
		CommandResult commandResult = mixedService.injectionClientActiveRecord(this.group.formDataSources.form, alias,
				this.tableName);
		return commandResult;
	}

	/**
	 * Replaces all six lookup and data-tip maps, so earlier entries are dropped. Only string and
	 * component fields that inherit a data type are processed; every other field is skipped.
	 */
	private void getLookupMap() {
		this.lookupFills = new HashMap<String, String>();
		this.lookupDataTypes = new HashMap<String, String>();
		this.lookupQho = new HashMap<String, QueryHqlObject>();
		this.dataTipQho = new HashMap<String, QueryHqlObject>();
		this.dataTipFields = new HashMap<String, List<String>>();
		this.dataTipFieldsType = new HashMap<String, List<String>>();

		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Table table = gotManager.getTable(this.tableId);

		List<GOT_Table.TableField> tableFields = table.getTableFields();
		for (GOT_Table.TableField tableField : tableFields) {
			// Complex and component fields with AllowEdit Never become tip-only; every other field
			// counts as editable.
			boolean allowEdit = true;
			if (tableField instanceof GOT_Table.TableFieldComplex) {
				GOT_Table.TableFieldComplex tableFieldComplex = (GOT_Table.TableFieldComplex) tableField;
				if (tableFieldComplex.getAllowEdit() == GOT_Property_AllowEdit.Never) {
					allowEdit = false;
				}
			} else if (tableField instanceof GOT_Table.TableFieldComponent) {
				GOT_Table.TableFieldComponent tableFieldComponent = (GOT_Table.TableFieldComponent) tableField;
				if (tableFieldComponent.getAllowEdit() == GOT_Property_AllowEdit.Never) {
					allowEdit = false;
				}
			}

			if (tableField.getDravedorDataType() == DravedorDataType.TypeString) {
				if (!tableField.hasExtends()) {
					continue;
				}

				// The cast assumes that a string field's inherited entity is a string data type.
				GOT_DataTypeString extendsDataType = (GOT_DataTypeString) tableField.getExtendsEntity();
				setLookupAndDataTipList(extendsDataType.getId(), tableField.getName(), allowEdit);
			} else if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
				if (!tableField.hasExtends()) {
					continue;
				}

				GOT_DataTypeComponent extendsDataType = (GOT_DataTypeComponent) tableField.getExtendsEntity();
				List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = extendsDataType.getArrayItems();
				// Each array item gets its own entry, keyed as field name plus "." plus item name,
				// for example "Addr.City".
				for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
					GOT_DataTypeString arrayItemRefDataType = dataTypeArrayItem.getRefDataType();
					setLookupAndDataTipList(arrayItemRefDataType.getId(),
							tableField.getName() + "." + dataTypeArrayItem.getName(), allowEdit);
				}
			}
		}
	}

	public final Class<? extends DravedorRecord> getTableClass() {
		return this.tableClass;
	}

	/**
	 * Steps in order: create a record, apply setter values from `arg.arg`, run the before hook,
	 * call `record.init`, run the injection, and merge the after-hook tasks into `commandResult`.
	 * Values from the arguments are set before `init` runs.
	 */
	public final Object doRecordNew(CommandArg commandArg, FormDataSourceGroupArg arg, CommandResult commandResult) {
		DravedorRecord record = getNewRecord();
		initRecordFromArgs(record, arg.arg);

		beforeInitRecord(commandArg, record);
		record.init();
		if (isTempTable()) {
			// Temporary-table records get RecVersion 0 in place of the value set by `init`.
			record.setRecVersion(0L);
		}

		MixedService mixedService = ObjectContainer.getInstance(MixedService.class);
		mixedService.injectionInitRecord(this.form(), this.alias, this.tableName, commandArg, record, commandResult);

		CommandResult result = afterInitRecord(commandArg, record);
		if (result != null) {
			commandResult.tasks.addAll(result.tasks);
		}

		return getResultObject(record);
	}

	protected void beforeInitRecord(CommandArg arg, DravedorRecord record) {
	}

	protected CommandResult afterInitRecord(CommandArg arg, DravedorRecord record) {
		return new CommandResult();
	}

	/**
	 * The record is loaded by recId or created, and the client map is copied onto it. The before
	 * hook can change values before the not-null check, and the injection runs before the database
	 * write. RecVersion -1 means insert, any other value means update, and temporary or pivot
	 * sources are not written at all.
	 */
	public final Object doRecordSave(CommandArg commandArg, Object obj, CommandResult commandResult) {
		DravedorRecord record = castRecordForSave(obj);
		beforeSaveRecord(commandArg, record);

		checkNotNull(record);

		MixedService mixedService = ObjectContainer.getInstance(MixedService.class);
		mixedService.injectionSaveRecord(this.form(), this.alias, this.tableName, commandArg, record, commandResult);

		if (!isTempTable() && !isPivot()) {
			if (record.getRecVersion() == -1) {
				record.insert();
			} else {
				record.update();
			}
		}

		CommandResult result = afterSaveRecord(commandArg, record);
		if (result != null) {
			commandResult.tasks.addAll(result.tasks);
		}

		return getResultObject(record);
	}

	protected void beforeSaveRecord(CommandArg arg, DravedorRecord record) {
	}

	protected CommandResult afterSaveRecord(CommandArg arg, DravedorRecord record) {
		return new CommandResult();
	}

	/**
	 * Empty means null, "", the exact `SysDateHelper.dateNull()` instance (compared with ==), Long
	 * 0, or a BigDecimal equal to zero at any scale, so 0.00 counts. Missing labels are joined
	 * with "|": if Name and Qty are empty, the message ends with "Name|Qty".
	 */
	private void checkNotNull(DravedorRecord record) {
		if (record == null) {
			return;
		}

		if (this.notNullFields == null || this.notNullFields.size() <= 0) {
			return;
		}

		String label = "";
		for (String field : this.notNullFields) {
			Object value = DravedorRecordHelper.getFieldValue(record, field);
			if (value == null || (value instanceof String && "".equals(value))
					|| (value instanceof Date && SysDateHelper.dateNull() == value)
					|| (value instanceof Long && Long.valueOf(0).equals(value))
					|| (value instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) value) == 0)) {
				label += "|" + notNullLabels.get(field);
			}
		}

		if (!"".equals(label)) {
			throw new ERPException("字段值不允许为空:" + label.substring(1));
		}
	}

	/**
	 * The map must hold "recId" and "recVersion"; a missing key fails on `toString`. For any
	 * version other than -1, the stored row is loaded and passed to the injection only if it
	 * exists. The hooks may receive null.
	 */
	public final Object doRecordDelete(CommandArg commandArg, Object obj, CommandResult commandResult) {
		Map<String, Object> recordMap = (Map<String, Object>) obj;
		String recId = recordMap.get("recId").toString();
		String recVersion = recordMap.get("recVersion").toString();
		DravedorRecord record = null;
		// For a record the client holds as unsaved (-1), a record is rebuilt from the client map
		// only when no stored row exists; a stored row under that id is left alone.
		if ("-1".equals(recVersion)) {
			DravedorRecord origRecord = DAOHelper.findByRecId(tableClass, Long.valueOf(recId), true);
			if (origRecord == null) {
				record = this.getNewRecord();
				record.cast(recordMap);

				MixedService mixedService = ObjectContainer.getInstance(MixedService.class);
				mixedService.injectionDeleteRecord(this.form(), this.alias, this.tableName, commandArg, record,
						commandResult);
			}
		} else {
			record = DAOHelper.findByRecId(tableClass, Long.valueOf(recId), true);
			if (record != null) {
				MixedService mixedService = ObjectContainer.getInstance(MixedService.class);
				mixedService.injectionDeleteRecord(this.form(), this.alias, this.tableName, commandArg, record,
						commandResult);
			}
		}

		beforeDeleteRecord(commandArg, record);

		// Nothing is deleted when no record was found or rebuilt, or when the source is temporary
		// or pivot.
		if (record != null && !isTempTable() && !isPivot()) {
			record.delete();
		}

		CommandResult deleteResult = afterDeleteRecord(commandArg, record);
		if (deleteResult != null) {
			commandResult.tasks.addAll(deleteResult.tasks);
		}

		// When no record was involved, the client's original object is returned so the caller
		// still gets the row it sent.
		Object result = getResultObject(record);
		if (result == null) {
			result = obj;
		}
		return result;
	}

	protected void beforeDeleteRecord(CommandArg arg, DravedorRecord record) {
	}

	protected CommandResult afterDeleteRecord(CommandArg arg, DravedorRecord record) {
		return new CommandResult();
	}

	/**
	 * Creates the record through `ObjectContainer.newLayeredInstance` so the layered class is
	 * used; any failure is wrapped in an `ERPException`.
	 */
	private DravedorRecord getNewRecord() {
		DravedorRecord record;
		try {
			record = ObjectContainer.newLayeredInstance(getTableClass());
		} catch (Exception e) {
			throw new ERPException("数据访问操作出现错误，无法从数据源的表构造新记录", e);
		}
		return record;
	}

	/**
	 * "recId" may be a single value or a List of Longs. For each id whose row is missing, the
	 * input map is returned instead, with recVersion set to "-2" unless it was "-1". For example,
	 * ids [1,2] where row 2 is missing and recVersion is "3" give [record 1, map with "-2"].
	 */
	public final Object doRecordRestore(Object obj) {
		Map<String, Object> map = (Map<String, Object>) obj;
		Object recIdObject = map.get("recId");
		if (recIdObject instanceof List) {
			List<Object> results = new ArrayList<>();
			List<Long> recIds = (List<Long>) recIdObject;
			for (Long recId : recIds) {
				DravedorRecord record = DAOHelper.findByRecId(this.getTableClass(), recId);
				Object result = this.getResultObject(record);
				if (result == null) {
					// In the list case, a missing row is dropped when the map has no recVersion.
					// The same map object is added once for each missing id.
					if (map.containsKey("recVersion")) {
						String recVersion = map.get("recVersion").toString();
						if (recVersion.equals("-1")) {

						} else {
							map.put("recVersion", "-2");
						}
						result = map;
					} else {
						continue;
					}
				}
				results.add(result);
			}
			return results;
		}

		String recId = map.get("recId").toString();
		DravedorRecord record = DAOHelper.findByRecId(this.getTableClass(), Long.valueOf(recId));
		Object result = this.getResultObject(record);
		if (result == null) {
			// In the single-id case recVersion must be present, or `toString` fails.
			String recVersion = map.get("recVersion").toString();
			if (recVersion.equals("-1")) {

			} else {
				map.put("recVersion", "-2");
			}
			result = map;
		}
		return result;
	}

	/**
	 * For each key K, finds a public method named exactly "get"+K, then the setter "set"+K taking
	 * the getter's return type. It converts `String.valueOf` of the value and invokes the setter.
	 * Key "Name" maps to getName/setName; keys with no such getter are ignored, and a missing
	 * setter throws and is wrapped.
	 */
	private void initRecordFromArg(DravedorRecord record, Object object) {
		if (object instanceof Map) {
			try {
				Map<String, Object> map = (Map<String, Object>) object;
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					String value = String.valueOf(map.get(key));

					// 1. get return type
					Method[] mds = record.getClass().getMethods();
					Method method = null;
					for (int i = 0; i < mds.length; i++) {
						Method m1 = mds[i];
						if (("get".concat(key)).equals(m1.getName())) {
							method = m1;
							break;
						}
					}
					// 2. get method
					if (method != null) {
						Class<?> returnType = method.getReturnType();
						method = record.getClass().getMethod("set".concat(key), new Class<?>[] { returnType });

						// 3. set value
						if (method != null) {
							// The getter's return type must be one that `getDravedorDataType`
							// knows, or the call throws and is wrapped. A null value arrives here
							// as the string "null".
							Object obj = DataTypeHelper.cast(getDravedorDataType(returnType), value, true, true);
							method.invoke(record, new Object[] { obj });
						}
					}
				}
			} catch (Throwable e) {
				throw new ERPException("init From Map Error", e);
			}
		}
	}

	/**
	 * Only arrays and Lists are walked; a lone Map argument or any other type is ignored. Later
	 * elements overwrite values set by earlier ones.
	 */
	private void initRecordFromArgs(DravedorRecord record, Object arg) {
		if (arg == null) {
			return;
		} else if (arg instanceof Object[]) {
			Object[] array = (Object[]) arg;
			for (Object object : array) {
				this.initRecordFromArg(record, object);
			}
			return;
		} else if (arg instanceof List) {
			List list = (List) arg;
			for (Object object : list) {
				this.initRecordFromArg(record, object);
			}
			return;
		}
	}

	/**
	 * Matches primitive long, boolean and int only, so boxed types fall through to the exception.
	 * An int return type is treated as an enum.
	 */
	private final static DravedorDataType getDravedorDataType(Class<?> type) {
		if (String.class.equals(type)) {
			return DravedorDataType.TypeString;
		}
		if (long.class.equals(type)) {
			return DravedorDataType.TypeLong;
		}
		if (java.math.BigDecimal.class.equals(type)) {
			return DravedorDataType.TypeDecimal;
		}
		if (java.sql.Date.class.equals(type)) {
			return DravedorDataType.TypeDate;
		}
		if (java.sql.Time.class.equals(type)) {
			return DravedorDataType.TypeTime;
		}
		if (boolean.class.equals(type)) {
			return DravedorDataType.TypeBoolean;
		}
		if (int.class.equals(type)) {
			return DravedorDataType.TypeEnum;
		}
		throw new ERPException(ERPExceptionType.WARN, "simple class undefined:" + type.getName());
	}

	/**
	 * recId must parse as a long, or `parseLong` throws. Map values are copied onto the stored row
	 * when one exists, otherwise onto a new record.
	 */
	public final DravedorRecord castRecordForSave(Object obj) {
		Map<String, Object> map = (Map<String, Object>) obj;

		long recId = Long.parseLong(map.get("recId").toString());
		DravedorRecord record = DAOHelper.findByRecId(getTableClass(), Long.valueOf(recId), true);

		if (record == null) {
			record = this.getNewRecord();
		}
		record.cast(map);
		return record;
	}

	public final OpenMainFormArg doMainForm(String fieldName, CommandArg commandArg, OpenMainFormArg openMainFormArg) {
		try {
			// Field "Cust.Code" maps to "mainForm_Cust_Code". A missing method returns null; any
			// other failure, including one thrown inside the method, is wrapped.
			Method method = this.getClass().getMethod("mainForm_".concat(fieldName.replace('.', '_')), CommandArg.class,
					OpenMainFormArg.class);
			return (OpenMainFormArg) method.invoke(this, commandArg, openMainFormArg);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			throw new ERPException("进行MainForm处理时出现错误", e);
		}
	}

	public final String doDataTip(String fieldName, CommandArg arg) {
		return this.dataTip(fieldName, arg);
	}

	public final CommandResult doOpenLookup(String fieldName, CommandArg arg) {
		return this.openLookup(fieldName, arg);
	}

	/**
	 * Unlike `dataTip`, a missing `openLookup_` method is not a special case and ends in the
	 * generic error. An `ERPException` thrown inside the method is rethrown unwrapped, and any
	 * other exception from inside it is wrapped.
	 */
	protected final CommandResult openLookup(String fieldName, CommandArg arg) {
		try {
			Method method = this.getClass().getMethod(("openLookup_").concat(fieldName.replace('.', '_')),
					CommandArg.class);
			return (CommandResult) method.invoke(this, arg);
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw ((ERPException) e);
			} else if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw ((ERPException) t);
				}
				throw new ERPException(t);
			}
			throw new ERPException("打开下拉窗口时出现错误", e);
		}
	}

	/**
	 * Without a `dataTip_` method, the default tip is built from `dataTipQho` using the current
	 * record's value; a null argument gives "".
	 */
	protected final String dataTip(String fieldName, CommandArg arg) {
		try {
			Method method = this.getClass().getMethod("dataTip_".concat(fieldName.replace('.', '_')), CommandArg.class);
			return (String) method.invoke(this, arg);
		} catch (NoSuchMethodException e) {
			if (arg == null) {
				return "";
			} else {
				DravedorRecord record = arg.getCurrentRecord(false);
				Object fieldValue = DravedorRecordHelper.getFieldValue(record, fieldName);
				return FormDataSource.getDataTip(dataTipQho, dataTipFields, dataTipFieldsType, record, fieldName,
						fieldValue);
			}
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw ((ERPException) e);
			} else if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw ((ERPException) t);
				}
				throw new ERPException(t);
			}
			throw new ERPException("为指定字段获取提示消息(DataTip)时出现错误", e);
		}
	}

	/**
	 * When the field has an editor type, the old and new values are converted from strings, so
	 * they must then be Strings or null. The record is rebuilt from the client map rather than
	 * loaded from the database.
	 */
	public final Object doFieldModified(CommandArg commandArg, String editorName, String fieldName, Object oldValue,
			Object newValue, Object obj, CommandResult commandResult) {
		DravedorDataType dravedorDataType = this.mapEditorType.get(fieldName);
		if (dravedorDataType != null) {
			oldValue = DataTypeHelper.cast(dravedorDataType, (String) oldValue, false, true);
			newValue = DataTypeHelper.cast(dravedorDataType, (String) newValue, false, true);
		}
		// 1. build record from map
		DravedorRecord record = this.getNewRecord();
		Map<String, Object> map = (Map<String, Object>) obj;
		record.cast(map);

		// 2. modifiedField;
		this.modifiedField(commandArg, editorName, fieldName, oldValue, newValue, record, commandResult);

		// 3. getResultObject
		return this.getResultObject(record);
	}

	/**
	 * Trims the typed value; a blank value stores "" and returns null. No match keeps the typed
	 * value unless the editor's ValidateLookup is True, in which case it throws. Two matches
	 * throw. One match copies the field named in `lookupFills` from the found row into this field
	 * and returns that row.
	 */
	private DravedorRecord checkLookupField(String editorName, String fieldName, DravedorRecord record) {
		String fieldValue = (String) DravedorRecordHelper.getFieldValue(record, fieldName);
		if (fieldValue != null) {
			fieldValue = fieldValue.trim();
		}

		if (fieldValue == null || "".equals(fieldValue)) {
			DravedorRecordHelper.setFieldValue(record, fieldName, "");
			return null;
		}

		QueryHqlObject qho = this.lookupQho.get(fieldName);
		String hql = qho.hql;

		Map<String, Object> params = new HashMap<String, Object>();
		if (qho.params != null) {
			for (String key : qho.params.keySet()) {
				FieldKeyValue kv = (FieldKeyValue) qho.params.get(key);
				if (kv.value.equals(fieldName)) {
					params.put(key, fieldValue);
				} else {
					params.put(key, DravedorRecordHelper.getFieldValue(record, (String) kv.value));
				}
			}
		} else {
			params.put("autoFlag0", fieldValue);
			if (qho.filterField != null) {
				Object tmp = DravedorRecordHelper.getFieldValue(record, qho.filterField);
				params.put("filterField", tmp);
			}
		}

		// Fetching at most two rows is enough to tell one match from several.
		List<DravedorRecord> base = DAOHelper.getRecordList(DravedorRecord.class, hql, params, 0, 2);
		if (base == null || base.size() == 0) {
			GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
			GOT_Form form = gotManager.getForm(formId);
			GOT_Form.FormDesign.FormItem editorFormItem = form.getFormDesign().getFormItemByName(editorName);
			if (editorFormItem instanceof GOT_Form.FormDesign.FormItem_EditorString) {
				if (((GOT_Form.FormDesign.FormItem_EditorString) editorFormItem)
						.getValidateLookup() == GOT_Property_Boolean.True) {
					throw new ERPException("引用的数据不存在");
				}
			}

			DravedorRecordHelper.setFieldValue(record, fieldName, fieldValue);
			return null;
		}
		if (base.size() > 1) {
			throw new ERPException("引用的数据存在多条，无法自动识别");
		}

		DravedorRecord refRecord = base.get(0);

		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_DataType dataType = gotManager.getDataType(this.lookupDataTypes.get(fieldName));
		if (dataType instanceof GOT_DataTypeString) {
			GOT_DataTypeString dataTypeString = (GOT_DataTypeString) dataType;
			if (dataTypeString.getFilterSysActive()) {
				boolean activeFieldValue = false;
				// A reference table with no SysActive field counts as active, so only the type's
				// filter flag together with a false SysActive rejects the value.
				if (DravedorRecordHelper.hasField(refRecord.getClass(), "SysActive")) {
					activeFieldValue = (boolean) DravedorRecordHelper.getFieldValue(refRecord, "SysActive");
				} else {
					activeFieldValue = true;
				}
				if (!activeFieldValue) {
					throw new ERPException("引用的数据未启用:" + fieldValue);
				}
			}
		}

		Object value = DravedorRecordHelper.getFieldValue(refRecord, this.lookupFills.get(fieldName));
		DravedorRecordHelper.setFieldValue(record, fieldName, value);
		return refRecord;
	}

	/**
	 * Steps in order: the lookup check (which may throw and stop everything), the injection tasks,
	 * then the optional `modifiedField_` method. That method receives the found reference row, or
	 * null when the field has no lookup or no match. A missing method is ignored.
	 */
	protected final void modifiedField(CommandArg commandArg, String editorName, String fieldName, Object oldValue,
			Object newValue, DravedorRecord record, CommandResult commandResult) {

		DravedorRecord lookupRecord = null;
		if (this.lookupQho != null && this.lookupQho.containsKey(fieldName)) {
			lookupRecord = this.checkLookupField(editorName, fieldName, record);
		}

		MixedService mixedService = ObjectContainer.getInstance(MixedService.class);
		CommandResult injectionCommandResult = mixedService.injectionModifiedField(this.group.formDataSources.form,
				this.alias, this.tableName, fieldName, record);
		if (injectionCommandResult != null) {
			commandResult.tasks.addAll(injectionCommandResult.tasks);
		}

		// 1. getMethod
		try {
			Method method = this.getClass().getMethod("modifiedField_".concat(fieldName.replace('.', '_')),
					CommandArg.class, Object.class, Object.class, DravedorRecord.class, DravedorRecord.class,
					CommandResult.class);
			// 2. invoke
			method.invoke(this, commandArg, oldValue, newValue, record, lookupRecord, commandResult);
		} catch (NoSuchMethodException e) {
			// ignored
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw ((ERPException) e);
			} else if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw ((ERPException) t);
				}
				throw new ERPException("修改字段值时出现错误", t);
			}
			throw new ERPException(ERPExceptionType.WARN, "修改字段值时出现错误", e);
		}
	}

	// object should be DravedorRecord OR Map
	protected final Object getResultObject(DravedorRecord record) {
		// Checked before the null test, so aggregate sources throw even for a null record.
		if (this.isAggregateTable()) {
			throw new ERPException(ERPExceptionType.WARN, "聚集表不允许此操作");
		}
		if (record == null) {
			return null;
		}
		// Without joins the main record is returned as is. With joins a map is returned: the main
		// alias holds the record, and each output table that is not a left join holds its first
		// matching row.
		ArrayList<QueryTable> queryJoins = queryTable.queryJoins;
		if (queryJoins == null || queryJoins.size() == 0) {
			return getObject(record, true);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put(this.alias, getObject(record, true));

		// This loop variable hides the `queryTable` field inside the loop.
		for (QueryTable queryTable : queryJoins) {
			if (!queryTable.output) {
				continue;
			}

			if (queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin) {
				continue;
			}

			// Works on a copy so the shared query table keeps its `relatedFieldName` values for
			// later calls.
			QueryTable qt = queryTable.copy();
			for (QueryRelationItem ri : qt.queryRelations) {
				if (ri.relatedFieldName == null || ri.relatedFieldName.equals("")) {
					continue;
				}
				if (ri.fieldType == DravedorDataType.TypeComponent) {
					// 目前不支持relation fieldType为Component
					throw new ERPException(ERPExceptionType.WARN, "目前不支持relation fieldType为Component");
				}

				// Each relation bound to a main-record field becomes a constant taken from that
				// record, and an empty value becomes the literal ''. Clearing `relatedFieldName`
				// makes the builder use that constant.
				ri.fieldValue = DataTypeHelper.castToString(ri.fieldType,
						DravedorRecordHelper.getFieldValue(record, ri.relatedFieldName));
				if ("".equals(ri.fieldValue)) {
					ri.fieldValue = "''";
				}
				ri.relatedFieldName = null;
			}

			QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
			String hql = qho.hql;
			// Queries that the builder returns as "#null#" are skipped and add no entry.
			if ("#null#".equals(hql)) {
				continue;
			}

			List<?> list = DAOHelper.getList(hql, qho.params, 0, 1);
			int listSize = list.size();
			if (listSize == 0) {
				continue;
			}
			if (listSize >= 1) {
				Object obj = list.get(0);
				if (obj instanceof DravedorRecord) {
					result.put(qt.aliasName, getObject((DravedorRecord) obj, false));
					continue;
				}
				// For multi-entity rows, aliases are read from the text between the 6-character
				// select keyword and " FROM ". "SELECT a, b FROM …" maps element 0 to "a" and
				// element 1 to "b".
				int index = hql.indexOf(" FROM ");
				String s = hql.substring(6, index).trim();
				String[] ss = s.split(",");

				// DravedorRecord[]
				Object[] listTmp = (Object[]) obj;
				for (int i = 0; i < listTmp.length; i++) {
					String alias = ss[i].trim();
					result.put(alias, getObject((DravedorRecord) listTmp[i], false));
				}
			}
		}
		return result;
	}

	/**
	 * Names of public `dataMethod_` methods on this class, collected by `init`.
	 */
	public List<String> listDataMethods = null;

	/**
	 * Returns the record itself unless debug mode is on or data methods exist; then it returns
	 * `castToMap`. For the main source each data method adds a key: "dataMethod_" (11 characters)
	 * is removed and the first letter lowered, so dataMethod_TotalAmount becomes "totalAmount".
	 */
	private Object getObject(DravedorRecord record, boolean isMainSource) {
		if (record == null) {
			return null;
		}
		if (FrameworkEnvironment.isDebug() || (this.listDataMethods != null && this.listDataMethods.size() > 0)) {
			Map<String, Object> map = record.castToMap();
			try {
				if (isMainSource && this.listDataMethods != null) {
					for (String methodName : this.listDataMethods) {
						Method method = this.getClass().getMethod(methodName, DravedorRecord.class);
						map.put(StringHelper.lowerFirst(methodName.substring(11)), method.invoke(this, record));
					}
				}
			} catch (Exception e) {
				if (e instanceof ERPException) {
					throw ((ERPException) e);
				}
				throw new ERPException(e);
			}
			return map;
		} else {
			return record;
		}
	}

	/**
	 * 下拉窗口数据查询
	 */
	public final FormDataSourceGroupResult doLookup(CommandArg arg, String fieldName, String filterFieldName,
			String baseFilter, Map<String, Object> baseRecord,
			Object queryObject, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {

		// Builds a record from the client's `baseRecord`, adds wildcard and parameter conditions
		// to `qt`, lets the injection add more, then calls `lookup_<field>`. When that method
		// fills neither `groupAlias` nor `dataResult`, the default query below runs. `qt` must be
		// non-null for the later steps.
		QueryTable qt = QueryBuilder.getQueryTableFromObject(queryObject);

		FormDataSourceGroupResult result = new FormDataSourceGroupResult();

		try {
			// 按下拉窗口提交过来的 record 组装数据实体类，可以取用业务字段值
			DravedorRecord record = this.getNewRecord();
			record.cast(baseRecord);

			// A `baseFilter` containing "*" becomes a where item tagged "filter" on `fieldName`. A
			// filter without "*" adds no condition here and is used only to locate its page.
			if (qt != null && fieldName != null && baseFilter != null) {
				if (baseFilter.indexOf("*") != -1) {
					boolean hasShortcut = false;
					if (!hasShortcut) {
						QueryWhereItem item = qt.createWhereItem(fieldName);
						item.fieldValue = baseFilter;
						item.tag = "filter";
					}
				}
			}

			// Parameters keyed by the lookup field itself are skipped. TypeNone entries use their
			// value as a literal; others read the record field, which must not be null because of
			// `toString`.
			QueryHqlObject qho = this.lookupQho.get(filterFieldName);
			if (qho != null && qho.params != null) {
				for (String key : qho.params.keySet()) {
					FieldKeyValue kv = (FieldKeyValue) qho.params.get(key);
					if (kv.key.equals(fieldName)) {
						continue;
					}
					QueryWhereItem item = qt.createWhereItem(kv.key.toString());

					if (kv.type == DravedorDataType.TypeNone) {
						item.fieldValue = (String) kv.value;
					} else {
						item.fieldValue = DravedorRecordHelper.getFieldValue(record, (String) kv.value).toString();
					}
				}
			}

			// 注入服务可向 qt 追加查询条件
			ObjectContainer.getInstance(MixedService.class).injectionLookup(this.form(), alias, tableName,
					filterFieldName, record, qt);

			// Only the first dot is replaced, so "Addr.Code" calls `lookup_Addr_Code`.
			Method lookupMethod = this.getClass().getMethod(
					"lookup_".concat(filterFieldName.replaceFirst("[.]", "_")), CommandArg.class, DravedorRecord.class,
					QueryTable.class, FormDataSourceGroupResult.class);
			lookupMethod.invoke(this, arg, record, qt, result);
		} catch (NoSuchMethodException e) {
		} catch (Exception e) {
			throw new ERPException("查询数据时出现错误", e);
		}

		if (result.groupAlias == null && result.dataResult == null) {
			if (startIndex == 0 && StringUtils.isNotBlank(baseFilter)) { // 第一页且已设置baseFilter的情况，尝试定位查询数据所在的数据页
				try {
					// 用于查询的过滤条件 恰好为传过来的baseFilter ， 即是以 筛选字段 Code ， 查询自动下拉列表
					if (qt.queryJoins.isEmpty()
							&& (qt.queryWhere.isEmpty() || (qt.queryWhere.size() == 1))
							&& isFieldPath(qt.tableName) && isFieldPath(fieldName)) {

						String hql = String.format("select RecId from %s t  where t.%s=?",
								MappingUtils.getMappingEntityName(qt.tableName), fieldName);
						List<Object> params = new ArrayList<>(); // 查询参数
						params.add(baseFilter);
						Long recId = (Long) DAOHelper.getUniqueResult(hql, params.toArray());

						if (recId != null) {
							hql = String.format("select t.RecId from %s as t",
									MappingUtils.getMappingEntityName(qt.tableName), filterFieldName);
							StringBuffer orderByBuffer = new StringBuffer();
							// Order-by names go straight into the HQL, so each one must pass
							// `isFieldPath` or an error is thrown.
							for (QueryOrderByItem orderByItem : qt.queryOrderBy) {
								if (!isFieldPath(orderByItem.fieldName)) {
									throw new ERPException("排序字段名称无效:" + orderByItem.fieldName);
								}
								orderByBuffer.append(",").append(orderByItem.fieldName);
							}
							if (orderByBuffer.length() > 0) {
								hql += " order by " + orderByBuffer.substring(1);
							} else {
								hql += " order by RecId asc";
							}
							List<Long> rowIds = DAOHelper.getPropertiesList(hql, new Object[0]);
							// If the id is missing from the list, `indexOf` gives -1 and
							// -1/pageSize is 0, so the first page is kept.
							long rowIndex = rowIds.indexOf(recId);
							long pageIndex = rowIndex / pageSize ;
							startIndex = (int) pageIndex * pageSize;
						}
					}
				} catch (Exception e) {
					// A failed location is only logged, and the lookup stays on the first page.
					log.warn("自动下拉画面定位数据所在数据页失败", e);
				}
			}

			// When the builder returns null, no query runs and the result carries only
			// `startIndex`.
			QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
			if (qho != null) {
				String hql = qho.hql;
				// 执行动态查询
				result.groupAlias = qt.aliasName;
				result.aliasList = getResultAliasList(hql);
				result.fillResultByExecuteQuery(qho, dataPaging, startIndex, pageSize, fromFirst, false);
			}
			// 配置startIndex
			result.startIndex = startIndex;
		}
		return result;
	}

	/**
	 * Accepts dot-separated Java identifiers. The -1 split limit keeps empty parts, so "a..b",
	 * ".a" and "a." are rejected, as is "Code desc"; "Cust.Code" passes.
	 */
	private static boolean isFieldPath(String name) {
		if (StringUtils.isEmpty(name)) {
			return false;
		}
		for (String part : name.split("[.]", -1)) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Looks for upper-case "SELECT" and the first "FROM", and returns null when either is absent
	 * or for "#null#". "SELECT t, c FROM X" gives ["t", "c"].
	 */
	protected final ArrayList<String> getResultAliasList(String sql) {
		if ("#null#".equals(sql)) {
			return null;
		}
		int from = sql.indexOf("SELECT");
		int to = sql.indexOf("FROM");
		if (from == -1 || to == -1) {
			return null;
		}
		sql = sql.substring(from + 6, to);
		String[] ds = sql.split(",");
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < ds.length; i++) {
			list.add(ds[i].trim());
		}
		return list;
	}

	public CommandResult activeRecord(CommandArg arg) {
		return new CommandResult();
	}

	/**
	 * `queryTable` must already be assigned, or this throws.
	 */
	public final void setTempTable() {
		isTempTable = true;
		queryTable.isTempTable = true;
	}

	public final void setAggregateTable() {
		this.isAggregateTable = true;
	}

	/**
	 * A temporary source returns an empty result. A `baseFilter` containing "*" adds a where item
	 * to the caller's `queryTable`, which is modified in place. The group query then runs from row
	 * 0.
	 */
	public final FormDataSourceGroupResult doLookupRefresh(CommandArg arg, String baseTableName,
			DravedorRecord baseRecord, String filterFieldName, String baseFilter, QueryTable queryTable, String fieldName,
			boolean dataPaging, int pageSize) {

		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		if (this.isTempTable()) {
			return result;
		}

		if (fieldName != null && baseFilter != null) {
			if (baseFilter.indexOf("*") != -1) {
				QueryWhereItem item = queryTable.createWhereItem(fieldName);
				item.fieldValue = baseFilter;
				item.tag = "filter";
			}
		}

		if (result.groupAlias == null) {
			FormDataSourceGroupResult gr = group.executeQuery(arg, queryTable, dataPaging, 0, pageSize, true);
			gr.commandResult = result.commandResult;
			return gr;
		}

		return result;
	}

	protected void beforeExecuteQuery(CommandArg arg, QueryTable qt) {

	}

	protected CommandResult afterExecuteQuery(CommandArg arg, List<Object> records) {
		return new CommandResult();
	}

	/**
	 * Depends on `group` and its `formDataSources` being set.
	 */
	protected DravedorForm form() {
		return group.formDataSources.form;
	}

	/**
	 * Binds parameters as `checkLookupField` does, but with the untrimmed value. It fetches one
	 * row and joins the tip fields in list order with ", ": Code A01 and Name Bolt give "A01,
	 * Bolt".
	 */
	private static String getDataTip(Map<String, QueryHqlObject> dataTipQho, Map<String, List<String>> dataTipFields,
			Map<String, List<String>> dataTipFieldsType, DravedorRecord record, String fieldName, Object fieldValue) {
		if (dataTipQho.containsKey(fieldName)) {
			QueryHqlObject qho = dataTipQho.get(fieldName);
			String hql = qho.hql;
			Map<String, Object> params = new HashMap<String, Object>();
			if (qho.params != null) {
				for (String key : qho.params.keySet()) {
					FieldKeyValue kv = (FieldKeyValue) qho.params.get(key);
					if (kv.value.equals(fieldName)) {
						params.put(key, fieldValue);
					} else {
						params.put(key, DravedorRecordHelper.getFieldValue(record, (String) kv.value));
					}
				}
			} else {
				params.put("autoFlag0", fieldValue);
				if (qho.filterField != null) {
					Object tmp = DravedorRecordHelper.getFieldValue(record, qho.filterField);
					params.put("filterField", tmp);
				}
			}

			try {
				DravedorRecord dataRecord = DAOHelper.getUniqueRecord(hql, params);
				if (dataRecord == null) {
					return "";
				}
				String result = null;
				List<String> list = dataTipFields.get(fieldName);
				List<String> listType = dataTipFieldsType.get(fieldName);

				int length = list.size();
				for (int i = 0; i < length; i++) {
					String tmp = list.get(i);
					String type = listType.get(i);
					String str = DravedorRecordHelper.getFieldValue(dataRecord, tmp).toString();
					// After the 5-character "Enum:" prefix comes the enum name; the stored value
					// is parsed as an integer and replaced by its label.
					if (type.startsWith("Enum")) {
						String enumName = type.substring(5);
						if (!"".equals(enumName)) {
							str = GOTHelper.getEnumItemLabel(enumName, Integer.valueOf(str));
						}
					}
					if (result == null) {
						result = str;
					} else {
						result += ", " + str;
					}
				}
				return result;
			} catch (Throwable ex) {
				return "";
			}
		} else {
			return "";
		}
	}

}
