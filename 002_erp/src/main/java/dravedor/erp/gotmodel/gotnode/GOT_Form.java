/*
 * Models a form as an entity with two parts: data sources bound to tables, and a design whose flat
 * list of items links parents to children by id. Most getters resolve a property in layers. They
 * try the value set on the object itself, then the linked data source field, then the table field
 * or the extended data type or enum entity, and finally a fixed default. An unset int is -1, an
 * unset property enum is Empty and an unset string is null. Tables, forms, entities and menu items
 * come from the GOTManager in ObjectContainer, while data sources and items are found by linear
 * scans.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent.DataTypeArrayItem;
import dravedor.erp.gotmodel.gotnode.GOT_Enum.GOT_EnumItem;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceField;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldBoolean;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldDate;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldDateTime;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldEnum;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldLong;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldNormal;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldString;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldTime;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldBoolean;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComplex;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDate;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDateTime;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldEnum;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldLong;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldString;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldTime;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Every nested model class is a non-static inner class, so each instance is tied to one form and
 * can call that form's getFormDataSource directly. Field and relation classes go one level further
 * and reach their owning data source through FormDataSource.this.
 */
public class GOT_Form extends GOT_Entity {

	/**
	 * getFormTitle returns this when it is not blank. A blank title makes it fall back to the
	 * first root data source's table label and then to the entity name.
	 */
	protected String title;// Title
	protected GOT_Property_FormType formType;// FormType
	/**
	 * Holds the source list that getFormDataSource, getFormDataSourceByName,
	 * getFormDataSourceRoots and getFormDataSources iterate. It must be set before any of those
	 * lookups run, because every one of them dereferences it.
	 */
	protected FormDataSources formDataSources;// DataSources
	protected FormDesign formDesign;// FormDesign

	/**
	 * Package-private holder for the form's data sources. The order of the sources list matters:
	 * getFormDataSourceRoots keeps it, and getFormTitle uses the first root it finds.
	 */
	class FormDataSources extends GOT_Inner {
		protected String returnTable_refid;// ReturnTable
		protected String returnField_refid;// ReturnField
		protected List<FormDataSource> sources = new ArrayList<FormDataSource>();// Source
	}

	/**
	 * A data source that may hang below another source of the same form through
	 * relationSource_refid. It carries the record-level permission flags and the ordering settings
	 * used when its table is read.
	 */
	public class FormDataSourceRoot extends FormDataSource {

		protected String relationSource_refid;// RelationSource
		protected GOT_Property_RelationType relationType;// RelationType
		protected boolean fetchAll;// FetchAll
		/**
		 * Id of an index in the referenced table. A blank value means the table's own default
		 * ordering applies, as getDefaultOrderByRefTableIndex shows.
		 */
		protected String defaultOrderBy_refid;// DefaultOrderBy
		protected boolean reverse;// Reverse
		protected GOT_Property_StartPosition startPosition;// StartPosition
		protected GOT_Property_InsertAt insertAt;// InsertAt
		protected boolean externalJoin;// ExternalJoin
		protected String lockField;// LockField
		protected boolean allowAdd;// AllowAdd
		protected boolean allowDelete;// AllowDelete
		protected boolean allowEdit;// AllowEdit
		protected boolean allowSave;// AllowSave
		protected boolean allowChangeQuery;// AllowChangeQuery
		protected boolean allowExport;// AllowExport
		protected boolean allowAttachment;// AllowAttachment

		public boolean isReverse() {
			return reverse;
		}

		/**
		 * 获取默认排序的表索引，未设置时取表的默认排序
		 * 
		 * @return
		 */
		public TableIndex getDefaultOrderByRefTableIndex() {
			// Both branches go through getRefTable, which returns null for a blank table_refid, so
			// this needs a non-blank table reference. A non-blank defaultOrderBy_refid selects
			// that index from the table; otherwise the table's default order index is returned.
			if (StringUtils.isNotBlank(defaultOrderBy_refid)) {
				return this.getRefTable().getTableIndex(defaultOrderBy_refid);
			}
			return this.getRefTable().getDefaultOrderBy();
		}

		/**
		 * 关联父表数据源
		 */
		public FormDataSource getRelationSource() {
			// Resolved on each call by scanning the form's sources. A null or unknown id yields
			// null, because each source's id is compared with equals and never matches null.
			return getFormDataSource(relationSource_refid);
		}

		public GOT_Property_RelationType getRelationType() {
			return relationType;
		}

		public boolean isAllowAdd() {
			return allowAdd;
		}

		public boolean isAllowDelete() {
			return allowDelete;
		}

		public boolean isAllowEdit() {
			return allowEdit;
		}

		public boolean isAllowSave() {
			return allowSave;
		}

		public boolean isAllowChangeQuery() {
			return allowChangeQuery;
		}

		public boolean isAllowExport() {
			return allowExport;
		}

		public boolean isAllowAttachment() {
			return allowAttachment;
		}

	}

	/**
	 * A data source joined onto another source of the same form. The joined source is named by
	 * joinSource_refid and the kind of join by joinType.
	 */
	public class FormDataSourceJoin extends FormDataSource {

		protected String joinSource_refid;// JoinSource
		protected GOT_Property_JoinType joinType;// JoinType

		public GOT_Property_JoinType getJoinType() {
			return joinType;
		}

		/**
		 * 关联数据源
		 * 
		 * @return
		 */
		public FormDataSource getJoinSource() {
			// Looked up on each call among the form's sources. Returns null when no source has
			// that id, including when joinSource_refid is null.
			return getFormDataSource(joinSource_refid);
		}

	}

	/**
	 * A data source of the form, bound to one table through table_refid. It owns the field list
	 * and an optional relation, and serves as the parent of the field and relation classes. Those
	 * classes resolve table fields through this source's table.
	 */
	public class FormDataSource extends GOT_Inner {
		protected String table_refid;// Table
		protected String label;// Label
		/**
		 * Kept in definition order. The lookup methods below return the first match, so with
		 * duplicate names or table field ids only the first entry is ever found.
		 */
		protected List<FormDataSourceField> fields = new ArrayList<FormDataSourceField>();// Fields
		/**
		 * May be null. getFormDataSourceRelationItems turns that case into an empty list, so
		 * callers need no null check.
		 */
		protected FormDataSourceRelation formDataSourceRelation;// Relation

		/**
		 * A field of the owning data source. field_refid is the id of a table field in the
		 * source's table. field_Text is a dotted text, which
		 * FormDataSourceFieldNormal.getDisplayLength splits at its last dot to pick a component
		 * array item.
		 */
		public abstract class FormDataSourceField extends GOT_Inner {

			protected String field_refid;// Field
			protected String field_Text;// Text
			protected String label;// Label
			protected boolean fetch;// Fetch

			public TableField getRefTableField() {
				// Looks the table field up again on every call, through the owning source's table.
				// Null table references are not caught here: a blank table_refid on the source
				// makes getRefTable return null, and this call then fails.
				return FormDataSource.this.getRefTable().getTableField(field_refid);
			}

			/**
			 * 默认返回表字段标签
			 * 
			 * @return
			 */
			public String getLabel() {
				// A label that is null, empty or only whitespace counts as unset. For example, "
				// " falls through to the referenced table field's label.
				if (StringUtils.isNotBlank(label)) {
					return label;
				}
				return getRefTableField().getLabel();
			}

			public boolean isFetch() {
				return fetch;
			}

			public abstract DravedorDataType getDataType();
		}

		// region String

		public class FormDataSourceFieldString extends FormDataSourceFieldNormal {

			/**
			 * Three-state override. Empty defers to the table field, True or False decide
			 * directly, and isNotNull rejects any other constant.
			 */
			protected GOT_Property_Boolean notnull;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeString;
			}

			public boolean isNotNull() {
				// An explicit True or False wins. Any other non-Empty constant raises an
				// ERPException that names it. For Empty, the answer is inherited only when the
				// table field is a TableFieldString; any other table field type gives false.
				if (notnull != GOT_Property_Boolean.Empty) {
					if (notnull == GOT_Property_Boolean.True) {
						return true;
					} else if (notnull == GOT_Property_Boolean.False) {
						return false;
					} else {
						throw new ERPException(ERPExceptionType.ERROR,
								String.format("暂不支持的Property_Boolean值%s", notnull.name()));
					}
				} else {
					TableField refTableField = getRefTableField();
					if (refTableField instanceof TableFieldString) {
						return ((TableFieldString) refTableField).isNotNull();
					}
				}
				return false;
			}
		}

		// endregion

		// region Long

		public class FormDataSourceFieldLong extends FormDataSourceFieldNormal {

			/**
			 * Each of these three properties is a three-state override. Empty means the value is
			 * inherited from the TableFieldLong behind this field.
			 */
			protected GOT_Property_Boolean notnull;
			protected GOT_Property_Boolean showZero;
			protected GOT_Property_Boolean thousandSeperator;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeLong;
			}

			public boolean getNotNull() {
				if (notnull != GOT_Property_Boolean.Empty) {
					// A non-Empty value is turned into a boolean by the property enum itself. The
					// Empty branch casts the referenced table field to TableFieldLong, so this
					// data source field must point at a long table field.
					return notnull.parseBoolean();
				} else {
					TableFieldLong refTableField = (TableFieldLong) getRefTableField();
					return refTableField.getNotNull();
				}
			}

			public boolean getShowZero() {
				// Follows the same pattern as getNotNull. The table-side value is used only when
				// showZero is Empty, and the table field must be a TableFieldLong or the cast
				// fails.
				if (showZero != GOT_Property_Boolean.Empty) {
					return showZero.parseBoolean();
				} else {
					TableFieldLong tableField = (TableFieldLong) getRefTableField();
					return tableField.getShowZero();
				}
			}

			public boolean getThousandSeperator() {
				// Follows the same pattern again. The table field's thousand separator setting
				// applies only when this override is Empty.
				if (thousandSeperator != GOT_Property_Boolean.Empty) {
					return thousandSeperator.parseBoolean();
				} else {
					TableFieldLong tableField = (TableFieldLong) getRefTableField();
					return tableField.getThousandSeperator();
				}
			}

		}

		// endregion

		// region Decimal

		public class FormDataSourceFieldDecimal extends FormDataSourceFieldNormal {

			protected GOT_Property_Boolean notnull;
			protected GOT_Property_Boolean showZero;
			protected GOT_Property_Boolean thousandSeperator;
			/**
			 * -1 means unset. getDisplayDecimals then reads the value from the TableFieldDecimal.
			 * Any other value, including 0, is returned as is.
			 */
			protected int displayDecimals;
			/**
			 * null means unset and defers to the table field. An empty string counts as set,
			 * because only null is tested.
			 */
			protected String displayStyle;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeDecimal;
			}

			public boolean getNotNull() {
				// Same override pattern as the long field. The Empty branch requires the
				// referenced table field to be a TableFieldDecimal.
				if (notnull != GOT_Property_Boolean.Empty) {
					return notnull.parseBoolean();
				} else {
					TableFieldDecimal refTableField = (TableFieldDecimal) getRefTableField();
					return refTableField.getNotNull();
				}
			}

			public boolean getShowZero() {
				if (showZero != GOT_Property_Boolean.Empty) {
					return showZero.parseBoolean();
				} else {
					TableFieldDecimal refTableField = (TableFieldDecimal) getRefTableField();
					return refTableField.getShowZero();
				}
			}

			public boolean getThousandSeperator() {
				if (thousandSeperator != GOT_Property_Boolean.Empty) {
					return thousandSeperator.parseBoolean();
				} else {
					TableFieldDecimal refTableField = (TableFieldDecimal) getRefTableField();
					return refTableField.getThousandSeperator();
				}
			}

			public int getDisplayDecimals() {
				// For example, displayDecimals 2 returns 2, while -1 returns whatever the
				// TableFieldDecimal reports.
				if (displayDecimals != -1) {
					return displayDecimals;
				} else {
					TableFieldDecimal refTableField = (TableFieldDecimal) getRefTableField();
					return refTableField.getDisplayDecimals();
				}
			}

			public String getDisplayStyle() {
				// Only null defers to the table field. Any non-null string, even "", is returned
				// unchanged.
				if (displayStyle != null) {
					return displayStyle;
				} else {
					TableFieldDecimal refTableField = (TableFieldDecimal) getRefTableField();
					return refTableField.getDisplayStyle();
				}
			}

		}

		// endregion

		// region Date

		public class FormDataSourceFieldDate extends FormDataSourceFieldNormal {

			protected GOT_Property_Boolean notnull;
			protected String displayStyle;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeDate;
			}

			public boolean getNotNull() {
				// A non-Empty override is parsed directly. Empty casts the referenced table field
				// to TableFieldDate and returns its setting.
				if (notnull != GOT_Property_Boolean.Empty) {
					return notnull.parseBoolean();
				} else {
					TableFieldDate refTableField = (TableFieldDate) getRefTableField();
					return refTableField.getNotNull();
				}
			}

			public String getDisplayStyle() {
				// A null displayStyle inherits the TableFieldDate's style. A non-null value is
				// returned unchanged.
				if (displayStyle != null) {
					return displayStyle;
				} else {
					TableFieldDate refTableField = (TableFieldDate) getRefTableField();
					return refTableField.getDisplayStyle();
				}
			}

		}

		// endregion

		// region Time

		public class FormDataSourceFieldTime extends FormDataSourceFieldNormal {

			protected GOT_Property_Boolean notnull;
			protected String displayStyle;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeTime;
			}

			public boolean getNotNull() {
				// Same Empty-means-inherit rule as the date field. Here the inherited value comes
				// from a TableFieldTime.
				if (notnull != GOT_Property_Boolean.Empty) {
					return notnull.parseBoolean();
				} else {
					TableFieldTime refTableField = (TableFieldTime) getRefTableField();
					return refTableField.getNotNull();
				}
			}

			public String getDisplayStyle() {
				// A null displayStyle inherits the TableFieldTime's style.
				if (displayStyle != null) {
					return displayStyle;
				} else {
					TableFieldTime refTableField = (TableFieldTime) getRefTableField();
					return refTableField.getDisplayStyle();
				}
			}

		}

		// endregion

		// region DateTime

		public class FormDataSourceFieldDateTime extends FormDataSourceFieldNormal {

			protected GOT_Property_Boolean notnull;
			protected String displayStyle;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeDateTime;
			}

			public boolean getNotNull() {
				// Same Empty-means-inherit rule. Here the inherited value comes from a
				// TableFieldDateTime.
				if (notnull != GOT_Property_Boolean.Empty) {
					return notnull.parseBoolean();
				} else {
					TableFieldDateTime refTableField = (TableFieldDateTime) getRefTableField();
					return refTableField.getNotNull();
				}
			}

			public String getDisplayStyle() {
				// A null displayStyle inherits the TableFieldDateTime's style.
				if (displayStyle != null) {
					return displayStyle;
				} else {
					TableFieldDateTime refTableField = (TableFieldDateTime) getRefTableField();
					return refTableField.getDisplayStyle();
				}
			}

		}

		// endregion

		// region Boolean

		public class FormDataSourceFieldBoolean extends FormDataSourceFieldNormal {

			protected String displayStyle;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeBoolean;
			}

			public String getDisplayStyle() {
				// A null displayStyle inherits the TableFieldBoolean's style. The referenced table
				// field must therefore be a boolean field.
				if (displayStyle != null) {
					return displayStyle;
				} else {
					TableFieldBoolean refTableField = (TableFieldBoolean) getRefTableField();
					return refTableField.getDisplayStyle();
				}
			}

		}

		// endregion

		// region Enum

		public class FormDataSourceFieldEnum extends FormDataSourceFieldNormal {

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeEnum;
			}

			/**
			 * Builds a new list holding the same map objects as the table field's data provider.
			 * Callers can add or remove entries without touching the table field's list, but
			 * changes to an entry's map are seen by both.
			 */
			public List<Map<String, String>> getDataProvider() {
				List<Map<String, String>> dataProvider = new ArrayList<>();
				TableFieldEnum tableField = (TableFieldEnum) getRefTableField();
				List<Map<String, String>> tableFieldDataProvider = tableField.getDataProvider();
				for (Map<String, String> itemMap : tableFieldDataProvider) {
					dataProvider.add(itemMap);
				}
				return dataProvider;
			}

		}

		// endregion

		// region component

		public class FormDataSourceFieldComponent extends FormDataSourceField {

			/**
			 * Unlike the normal fields, a component field has no help text, display length or
			 * default value. Its visible flag is read directly by FormItem_FieldGroup.getVisible.
			 */
			protected GOT_Property_AllowEdit allowEdit;
			protected GOT_Property_Boolean visible;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeComponent;
			}

			/**
			 * Returned as stored, with no fallback to the table field. Empty therefore reaches
			 * callers unchanged.
			 */
			public GOT_Property_Boolean getVisible() {
				return visible;
			}

		}

		// endregion

		// region Normal

		public abstract class FormDataSourceFieldNormal extends FormDataSourceField {

			/**
			 * Base of all non-component data source fields. It adds display and edit settings that
			 * form items fall back to when their own values are unset.
			 */
			protected String helpText;
			/**
			 * -1 means unset, and getDisplayLength then derives a length from the table field.
			 */
			protected int displayLength;
			protected String defaultValue;
			protected GOT_Property_AllowEdit allowEdit;
			protected GOT_Property_Boolean visible;

			/**
			 * Returned as stored, with no fallback. FormItem_Editor.getVisible passes the value on
			 * as it is, even when it is Empty.
			 */
			public GOT_Property_Boolean getVisible() {
				return visible;
			}

			public int getDisplayLength() {
				// Resolution order: the field's own length, then the length of a
				// TableFieldComplex. Next comes a component field whose extends entity is a
				// GOT_DataTypeComponent and whose field_Text contains a dot. For example,
				// field_Text "Address.City" selects array item "City" and returns its data type's
				// display length. If nothing applies, -1 is returned.
				if (displayLength != -1) {
					return displayLength;
				}
				TableField tableField = getRefTableField();
				if (tableField instanceof TableFieldComplex) {
					return ((TableFieldComplex) tableField).getDisplayLength();
				} else if (tableField instanceof TableFieldComponent) {
					GOT_Entity extendsEntity = tableField.getExtendsEntity();
					if (extendsEntity instanceof GOT_DataTypeComponent) {
						if (field_Text.contains(".")) {
							GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) extendsEntity;
							String arrayItem = field_Text.substring(field_Text.lastIndexOf(".") + 1);
							GOT_DataTypeComponent.DataTypeArrayItem arrayItemByName = dataTypeComponent
									.getArrayItemByName(arrayItem);
							GOT_DataType refDataType = arrayItemByName.getRefDataType();
							return refDataType.getDisplayLength();
						}
					}
				}
				return displayLength;
			}

			public GOT_Property_AllowEdit getAllowEdit() {
				// A set value wins. For Empty, only a TableFieldComplex can supply the value; any
				// other table field gives Empty back to the caller.
				if (allowEdit != GOT_Property_AllowEdit.Empty) {
					return allowEdit;
				}
				TableField tableField = getRefTableField();
				if (tableField instanceof TableFieldComplex) {
					return ((TableFieldComplex) tableField).getAllowEdit();
				}
				return GOT_Property_AllowEdit.Empty;
			}

		}

		// endregion

		// region relation

		public class FormDataSourceRelation extends GOT_Inner {

			/**
			 * Relation items of this data source, in definition order. They come in three kinds:
			 * field to parent field, field to a fixed value, and parent field to a fixed value.
			 */
			protected List<FormDataSourceRelationItem> items = new ArrayList<>();

			public abstract class FormDataSourceRelationItem extends GOT_Inner {
			}

			/**
			 * Pairs a field of this source's table (field_refid) with a field of the parent
			 * source's table (parentField_refid).
			 */
			public class FormDataSourceRelationItemNormal extends FormDataSourceRelationItem {

				protected String field_refid;
				protected String parentField_refid;

				public TableField getRefTableField() {
					// Resolves against the owning data source's table, not the parent's.
					return FormDataSource.this.getRefTable().getTableField(field_refid);
				}

				/**
				 * 关联父表的字段
				 * 
				 * @return
				 */
				public TableField getRefParentTableField() {
					// The parent table field is looked up in the parent source's table, so both
					// the parent source and its table must resolve.
					FormDataSource parentFormDataSource = getParentFormDataSource();
					return parentFormDataSource.getRefTable().getTableField(parentField_refid);
				}

				/**
				 * For a root source the parent is its relation source, and for a join source it is
				 * its join source. A plain FormDataSource has no parent, so an ERPException is
				 * raised, quoting the source id and the form id joined by a dot.
				 */
				private FormDataSource getParentFormDataSource() {
					FormDataSource parentFormDataSource;
					if (FormDataSource.this instanceof FormDataSourceRoot) {
						FormDataSourceRoot formDataSourceRoot = (FormDataSourceRoot) FormDataSource.this;
						parentFormDataSource = GOT_Form.this.getFormDataSource(formDataSourceRoot.relationSource_refid);
					} else if (FormDataSource.this instanceof FormDataSourceJoin) {
						FormDataSourceJoin formDataSourceJoin = (FormDataSourceJoin) FormDataSource.this;
						parentFormDataSource = GOT_Form.this.getFormDataSource(formDataSourceJoin.joinSource_refid);
					} else {
						throw new ERPException(ERPExceptionType.ERROR, String.format("不支持的数据源类型：%s.%s",
								FormDataSource.this.getId(), GOT_Form.this.getId()));
					}
					return parentFormDataSource;
				}

			}

			/**
			 * Pairs a field of this source's table with a literal value string kept as written.
			 */
			public class FormDataSourceRelationItemFixed extends FormDataSourceRelationItem {
				protected String field_refid;
				protected String value;

				public TableField getRefTableField() {
					return FormDataSource.this.getRefTable().getTableField(field_refid);
				}

				public String getValue() {
					return value;
				}
			}

			/**
			 * Pairs a field of the parent source's table with a literal value string. The parent
			 * is found the same way as for the normal item.
			 */
			public class FormDataSourceRelationItemParentFixed extends FormDataSourceRelationItem {
				protected String parentField_refid;
				protected String value;

				/**
				 * 关联父表的字段
				 * 
				 * @return
				 */
				public TableField getRefParentTableField() {
					// As for the normal relation item, the "parent" field here is looked up in
					// the table of the relation source for a root and of the join source for a
					// join. The type check only rejects a plain FormDataSource.
					FormDataSource parentFormDataSource;
					if (FormDataSource.this instanceof FormDataSourceRoot) {
						FormDataSourceRoot formDataSourceRoot = (FormDataSourceRoot) FormDataSource.this;
						parentFormDataSource = GOT_Form.this.getFormDataSource(formDataSourceRoot.relationSource_refid);
					} else if (FormDataSource.this instanceof FormDataSourceJoin) {
						FormDataSourceJoin formDataSourceJoin = (FormDataSourceJoin) FormDataSource.this;
						parentFormDataSource = GOT_Form.this.getFormDataSource(formDataSourceJoin.joinSource_refid);
					} else {
						throw new ERPException(ERPExceptionType.ERROR, String.format("不支持的数据源类型：%s.%s",
								FormDataSource.this.getId(), GOT_Form.this.getId()));
					}
					return parentFormDataSource.getRefTable().getTableField(parentField_refid);
				}

				public String getValue() {
					return value;
				}
			}

			/**
			 * Read-only view of the live item list. Later additions to items show through the
			 * view.
			 */
			public List<FormDataSourceRelationItem> getFormDataSourceRelationItems() {
				return Collections.unmodifiableList(items);
			}

		}

		// endregion

		public GOT_Table getRefTable() {
			// A blank table_refid returns null. Otherwise the table is fetched from the GOTManager
			// singleton on every call, with no caching here.
			if (StringUtils.isNotBlank(table_refid)) {
				return ObjectContainer.getInstance(GOTManager.class).getTable(table_refid);
			}
			return null;
		}

		public FormDataSourceField getDataSourceFieldByName(String formDataSourceFieldName) {
			// Exact, case-sensitive match on the field name. The first match wins and a miss
			// returns null.
			for (FormDataSourceField formDataSourceField : this.fields) {
				if (formDataSourceField.getName().equals(formDataSourceFieldName)) {
					return formDataSourceField;
				}
			}
			return null;
		}

		public FormDataSourceField getDataSourceFieldByTableFieldId(String tableFieldId) {
			for (FormDataSourceField formDataSourceField : this.fields) {
				// Calls equals on each field's field_refid, so every field in the list needs a
				// non-null table field id. An unknown id returns null.
				if (formDataSourceField.field_refid.equals(tableFieldId)) {
					return formDataSourceField;
				}
			}
			return null;
		}

		public List<FormDataSourceField> getDataSourceFields() {
			// Read-only view of the live list. Callers see later changes but cannot make them.
			return Collections.unmodifiableList(this.fields);
		}

		/**
		 * @return empty if not dataSourceRelation
		 */
		public List<FormDataSourceRelation.FormDataSourceRelationItem> getFormDataSourceRelationItems() {
			// A source without a relation yields an immutable empty list instead of null.
			if (formDataSourceRelation != null) {
				return formDataSourceRelation.getFormDataSourceRelationItems();
			}
			return Collections.emptyList();
		}

		public GOT_Form getForm() {
			return GOT_Form.this;
		}
	}

	/**
	 * 表单设计数据
	 */
	public class FormDesign extends GOT_Inner {

		/**
		 * -1 means unset. getFormItemsProperty turns -1 into "" for both width and height.
		 */
		protected int width;// Width
		protected int height;// Height
		protected boolean allowResize;// AllowResize
		protected GOT_Property_Layout layout;// Layout
		protected boolean allowEdit;// AllowEdit

		/**
		 * Flat list of every item in the design. The tree shape exists only through each item's
		 * parentFormItem_refId.
		 */
		protected List<FormItem> formItems = new ArrayList<FormItem>();

		public abstract class FormItem extends GOT_Inner {

			/**
			 * Kept as strings. The value "-1" is treated as unset and is written as "" in the
			 * property map.
			 */
			protected String width;// Width
			protected String height;// Height
			/**
			 * Three-state. Editor and field group subclasses resolve Empty from their data source
			 * field, while plain items return it as stored.
			 */
			protected GOT_Property_Boolean visible;// Visible
			protected boolean placeHolder;// PlaceHolder
			protected GOT_Property_AllowEdit allowEdit;// AllowEdit
			protected boolean skipTab;// SkipTab
			/**
			 * Id of the parent item in the same FormDesign. A null value marks a top-level item.
			 */
			protected String parentFormItem_refId;

			/**
			 * 获取父窗体项
			 * 
			 * @return
			 */
			public FormItem getParentFormItem() {
				for (FormItem formItem : FormDesign.this.formItems) {
					// An item without a parent id has no parent, so null is returned for it.
					// Returns null when no item has that id.
					if (this.parentFormItem_refId != null && this.parentFormItem_refId.equals(formItem.getId())) {
						return formItem;
					}
				}
				return null;
			}

			/**
			 * 获取窗体项的孩子窗体项
			 * 
			 * @return
			 */
			public List<FormItem> getChildFormItems() {
				// Scans the whole list for items whose parentFormItem_refId equals this item's id,
				// keeping list order. Requires this item's id to be non-null. Grandchildren are
				// not included.
				List<FormItem> childFormItems = new ArrayList<>();
				for (FormItem formItem : FormDesign.this.formItems) {
					if (this.getId().equals(formItem.parentFormItem_refId)) {
						childFormItems.add(formItem);
					}
				}
				return childFormItems;
			}

			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = new HashMap<>();
				// Builds the base keys that every subclass map extends. Visible and AllowEdit come
				// from the overridable getters, so subclasses put their resolved values here
				// rather than the raw fields. Visible is stored as a boolean and AllowEdit as the
				// constant's name.
				propertyMap.put("Width", "-1".equals(width) ? "" : width);
				propertyMap.put("Height", "-1".equals(height) ? "" : height);
				propertyMap.put("Visible", getVisible().parseBoolean());
				propertyMap.put("PlaceHolder", placeHolder);
				propertyMap.put("AllowEdit", getAllowEdit().name());
				propertyMap.put("SkipTab", skipTab);
				return propertyMap;
			}

			public GOT_Property_Boolean getVisible() {
				return visible;
			}

			public GOT_Property_AllowEdit getAllowEdit() {
				return allowEdit;
			}
		}

		/**
		 * Base of every editor item. An editor is tied to a data source through dataSource_refid
		 * and to a table field or entity through the extends ids. Its getters fall back first to
		 * the matching data source field and then to the extended data type or enum.
		 */
		public abstract class FormItem_Editor extends FormItem {

			protected GOT_Property_EditorMode editorMode;// EditorMode
			protected String dataSource_refid;// DataSource
			/**
			 * Id of the entity this editor extends, which may be a table, a data type or an enum.
			 * For a table, extends_refInnerId names the table field.
			 */
			protected String extends_refEntityId;// Extends
			protected String extends_refInnerId;// InnerId
			/**
			 * Dotted text whose part after a dot selects an array item of a component data type.
			 * For example, "Contact.Phone" selects "Phone".
			 */
			protected String extends_value;// Value
			protected String label;// Label
			protected String helpText;// HelpText
			protected int displayLength;// DisplayLength
			protected int displayHeight;// DisplayHeight
			protected String defaultValue;// Default
			protected String dataMethod;// DataMethod
			protected String querySource_refid;// QuerySource
			protected String queryField_refid;// QueryField
			protected String queryFilter;// QueryFilter
			protected GOT_Property_Boolean hasDropDown;
			protected GOT_Property_DropDownMode dropDownMode;// DropDownMode

			public String getLabel() {
				// Resolution order: a non-blank own label first. Next, the label of a normal data
				// source field; if that field is a string field backed by a component table field,
				// the component array item's label is used instead. Then come the label of an
				// extended data type or enum, and then the query source field's label.
				if (StringUtils.isNotBlank(label)) {
					return label;
				}
				FormDataSourceField formDataSourceField = getRefFormDataSourceField();
				if (formDataSourceField instanceof FormDataSourceFieldNormal) {
					if (formDataSourceField instanceof FormDataSourceFieldString) {
						TableField tableField = formDataSourceField.getRefTableField();
						if (tableField instanceof TableFieldComponent) {
							String arrayItemName = extends_value.substring(extends_value.lastIndexOf(".") + 1);
							GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) tableField
									.getExtendsEntity();
							DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByName(arrayItemName);
							return arrayItem.getRefDataType().getLabel();
						}
					}
					// Only normal fields reach this point. Any other kind of data source field,
					// such as a component field, skips to the extends lookup below.
					return ((FormDataSourceFieldNormal) formDataSourceField).getLabel();
				}

				/* 当数据源字段尚未添加，是直接添加了扩展的数据类型或Enum */
				GOT_Entity extendsRefEntity = getExtendsRefEntity();
				if (extendsRefEntity instanceof GOT_DataType) {
					return ((GOT_DataType) extendsRefEntity).getLabel();
				} else if (extendsRefEntity instanceof GOT_Enum) {
					return ((GOT_Enum) extendsRefEntity).getLabel();
				} else {
					if (StringUtils.isNotBlank(querySource_refid) && StringUtils.isNotBlank(queryField_refid)) {
						FormDataSource dataSource = getFormDataSource(querySource_refid);
						if (dataSource != null) {
							FormDataSourceField dataSourceField = dataSource
									.getDataSourceFieldByTableFieldId(queryField_refid);
							if (dataSourceField != null) {
								return dataSourceField.getLabel();
							}
						}
					}
				}
				// Reached only when no earlier rule matched. Because the first check used
				// isNotBlank, a label of only whitespace such as " " is returned here, ahead of
				// the item name.
				if (label != null && label.length() > 0) {
					return label;
				}
				return this.getName();
			}

			/**
			 * FormItem未设置visible属性时，取数据源字段的visible属性
			 */
			@Override
			public GOT_Property_Boolean getVisible() {
				// When the item's own value is Empty, a normal data source field's visible flag is
				// passed on, and that flag may itself be Empty. When no normal field is linked,
				// True is returned.
				if (visible != GOT_Property_Boolean.Empty) {
					return visible;
				}
				FormDataSourceField dataSourceField = getRefFormDataSourceField();
				if (dataSourceField != null) {
					if (dataSourceField instanceof FormDataSourceFieldNormal) {
						FormDataSourceFieldNormal formDataSourceFieldNormal = (FormDataSourceFieldNormal) dataSourceField;
						return formDataSourceFieldNormal.getVisible();
					}
				}
				return GOT_Property_Boolean.True;
			}

			public FormDataSource getRefDataSource() {
				// Resolved on every call. A null or unknown dataSource_refid gives null.
				return getFormDataSource(dataSource_refid);
			}

			public boolean hasExtends() {
				return StringUtils.isNotBlank(extends_refEntityId);
			}

			public String getExtendsRefEntityId() {
				return extends_refEntityId;
			}

			public GOT_Entity getExtendsRefEntity() {
				// Fetched from GOTManager on every call. The entity's type decides which fallback
				// branch a getter takes.
				return ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refEntityId);
			}

			public TableField getExtendsRefTableField() {
				GOT_Entity entity = getExtendsRefEntity();
				// Only a table entity has fields. For a data type or enum entity this returns
				// null.
				if (entity instanceof GOT_Table) {
					return ((GOT_Table) entity).getTableField(extends_refInnerId);
				}
				return null;
			}

			/**
			 * @return null for dataSource empty
			 */
			public FormDataSourceField getRefFormDataSourceField() {
				FormDataSource dataSource = getRefDataSource();
				// Needs both a data source and a non-blank extends_refInnerId, and returns null
				// otherwise. The table field is looked up in the data source's table.
				if (dataSource != null && StringUtils.isNotBlank(extends_refInnerId)) {
					TableField tableField = dataSource.getRefTable().getTableField(extends_refInnerId);
					if (tableField instanceof TableFieldComponent && extends_value.contains(".")) {
						// For a component table field, the text after the first dot names the
						// array item. For example, "Addr.City" gives "City" and "A.B.C" gives
						// "B.C". The first data source field that points at the same table field
						// object and whose name ends with ".City" is returned, or null if none
						// does.
						String arrayItemName = extends_value.substring(extends_value.indexOf(".") + 1);
						List<FormDataSourceField> dataSourceFields = dataSource.getDataSourceFields();
						for (FormDataSourceField formDataSourceField : dataSourceFields) {
							if (formDataSourceField.getRefTableField() == tableField && formDataSourceField.getName()
									.endsWith(new StringBuilder().append(".").append(arrayItemName).toString())) {
								return formDataSourceField;
							}
						}
					} else {
						// For a non-component field, or extends_value without a dot, the lookup is
						// by table field id.
						return dataSource.getDataSourceFieldByTableFieldId(extends_refInnerId);
					}
				}
				return null;
			}

			public String getDataMethod() {
				return dataMethod;
			}

			public int getDisplayLength() {
				// Resolution order: the item's own length, then a normal data source field's
				// length. If a normal field is found, its result is returned even when it is -1.
				// After that comes the extended data type or enum length, and finally -1.
				if (displayLength != -1) {
					return displayLength;
				} else {
					FormDataSourceField formDataSourceField = getRefFormDataSourceField();
					if (formDataSourceField instanceof FormDataSourceFieldNormal) {
						return ((FormDataSourceFieldNormal) formDataSourceField).getDisplayLength();
					}
				}
				GOT_Entity extendsRefEntity = getExtendsRefEntity();
				if (extendsRefEntity instanceof GOT_DataType) {
					return ((GOT_DataType) extendsRefEntity).getDisplayLength();
				} else if (extendsRefEntity instanceof GOT_Enum) {
					return ((GOT_Enum) extendsRefEntity).getDisplayLength();
				}
				return displayLength;
			}

			public int getDisplayHeight() {
				return displayHeight;
			}

			@Override
			public GOT_Property_AllowEdit getAllowEdit() {
				// A set value wins. Otherwise the value of a normal data source field is used,
				// which can be Empty. With no such field the result is Always.
				if (allowEdit != GOT_Property_AllowEdit.Empty) {
					return allowEdit;
				}
				FormDataSourceField formDataSourceField = getRefFormDataSourceField();
				if (formDataSourceField instanceof FormDataSourceFieldNormal) {
					return ((FormDataSourceFieldNormal) formDataSourceField).getAllowEdit();
				}
				return GOT_Property_AllowEdit.Always;
			}

			public abstract DravedorDataType getDataType();

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				// With a data source, Extends holds the name of the table field found by
				// extends_refInnerId in that source's table. Without one, it holds the extended
				// entity's name. Both branches need the ids to resolve, because the name is read
				// without a null check.
				if (dataSource_refid != null) {
					FormDataSource formDataSource = getFormDataSource(dataSource_refid);
					propertyMap.put("DataSource", formDataSource.getName());
					if (this.extends_refEntityId != null) {
						TableField tableField = formDataSource.getRefTable().getTableField(this.extends_refInnerId);
						propertyMap.put("Extends", tableField.getName());
					} else {
						propertyMap.put("Extends", null);
					}
				} else {
					propertyMap.put("DataSource", null);
					if (this.extends_refEntityId != null) {
						GOT_Entity extendsEntity = ObjectContainer.getInstance(GOTManager.class)
								.getEntity(extends_refEntityId);
						propertyMap.put("Extends", extendsEntity.getName());
					} else {
						propertyMap.put("Extends", null);
					}
				}
				propertyMap.put("Label", getLabel());
				propertyMap.put("HelpText", helpText);
				propertyMap.put("DisplayLength", getDisplayLength());
				propertyMap.put("DisplayHeight", getDisplayHeight());
				propertyMap.put("Default", defaultValue);
				propertyMap.put("DataMethod", dataMethod);
				// QuerySource and QueryField are each written as null whenever their source, id or
				// table field does not resolve. They are never left out of the map.
				if (this.querySource_refid != null) {
					FormDataSource queryDataSource = getFormDataSource(querySource_refid);
					if (queryDataSource != null) {
						propertyMap.put("QuerySource", queryDataSource.getName());
						if (queryField_refid != null) {
							TableField tableField = queryDataSource.getRefTable().getTableField(queryField_refid);
							if (tableField != null) {
								propertyMap.put("QueryField", tableField.getName());
							} else {
								propertyMap.put("QueryField", null);
							}
						} else {
							propertyMap.put("QueryField", null);
						}
					} else {
						propertyMap.put("QuerySource", null);
						propertyMap.put("QueryField", null);
					}
				} else {
					propertyMap.put("QuerySource", null);
					propertyMap.put("QueryField", null);
				}
				propertyMap.put("QueryFilter", queryFilter);
				// hasDropDown and dropDownMode are read by name, so both must be non-null when the
				// map is built.
				propertyMap.put("HasDropDown", hasDropDown.name());
				propertyMap.put("DropDownMode", dropDownMode.name());
				return propertyMap;
			}

		}

		// region String

		public class FormItem_EditorString extends FormItem_Editor {

			/**
			 * -1 means unset. getStringSize then derives the size from the extended entity, not
			 * from the data source field.
			 */
			protected int stringSize;// StringSize
			protected GOT_Property_Trim trim;// Trim
			protected GOT_Property_ChangeCase changeCase;// ChangeCase
			protected String regular;
			protected GOT_Property_Boolean notNull;

			protected String formLookup_refid;// FormLookup
			protected GOT_Property_Boolean validateLookup;// ValidateLookup
			protected String filterField_refid;// FilterField
			protected String filterEditor_refid;// FilterEditor
			protected GOT_Property_ReturnLookup returnLookup;// ReturnLookup
			protected boolean allowKeyIn;// AllowKeyIn
			protected GOT_Property_SearchMode searchMode;// SearchMode

			public int getStringSize() {
				// Resolution order: the own value first. Then, for a table entity, either the
				// string size of a component field's array item or the size of a TableFieldString;
				// any other table field type fails the cast. Next come a GOT_DataTypeString, then
				// a GOT_DataTypeComponent array item chosen by the last segment of extends_value,
				// and finally -1.
				if (stringSize != -1) {
					return stringSize;
				}
				GOT_Entity refEntity = getExtendsRefEntity();
				if (refEntity instanceof GOT_Table) {
					TableField tableField = getExtendsRefTableField();
					if (tableField instanceof TableFieldComponent) {
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) tableField
								.getExtendsEntity();
						String arrayItemName = extends_value.substring(extends_value.lastIndexOf(".") + 1);
						DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByName(arrayItemName);
						return arrayItem.getRefDataType().getStringSize();
					}
					TableFieldString tableFieldString = (TableFieldString) tableField;
					return tableFieldString.getStringSize();
				} else if (refEntity instanceof GOT_DataTypeString) {
					return ((GOT_DataTypeString) refEntity).getStringSize();
				} else if (refEntity instanceof GOT_DataTypeComponent) {
					GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) refEntity;
					String arrayItemName = extends_value.substring(extends_value.lastIndexOf(".") + 1);
					DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByName(arrayItemName);
					return arrayItem.getRefDataType().getStringSize();
				}
				return -1;
			}

			public GOT_Property_Trim getTrim() {
				// Uses the same extended-entity chain as getStringSize. A table field that is
				// neither a string nor a component, or an entity of another type, gives LeftRight.
				if (trim != GOT_Property_Trim.Empty) {
					return trim;
				}
				GOT_Entity refEntity = getExtendsRefEntity();
				if (refEntity instanceof GOT_Table) {
					TableField tableField = getExtendsRefTableField();
					if (tableField instanceof TableFieldString) {
						return ((TableFieldString) tableField).getTrim();
					} else if (tableField instanceof TableFieldComponent) {
						String arrayItem = extends_value.substring(extends_value.lastIndexOf(".") + 1);
						TableFieldComponent tableFieldComponent = (TableFieldComponent) tableField;
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) tableFieldComponent
								.getExtendsEntity();
						return dataTypeComponent.getArrayItemByName(arrayItem).getRefDataType().getTrim();
					}
				} else if (refEntity instanceof GOT_DataTypeString) {
					return ((GOT_DataTypeString) refEntity).getTrim();
				} else if (refEntity instanceof GOT_DataTypeComponent) {
					GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) refEntity;
					String arrayItemName = extends_value.substring(extends_value.lastIndexOf(".") + 1);
					DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByName(arrayItemName);
					return arrayItem.getRefDataType().getTrim();
				}
				return GOT_Property_Trim.LeftRight;
			}

			public GOT_Property_ChangeCase getChangeCase() {
				// Same chain as getTrim, with None as the final default.
				if (changeCase != GOT_Property_ChangeCase.Empty) {
					return changeCase;
				}
				GOT_Entity refEntity = getExtendsRefEntity();
				if (refEntity instanceof GOT_Table) {
					TableField tableField = getExtendsRefTableField();
					if (tableField instanceof TableFieldString) {
						return ((TableFieldString) tableField).getChangeCase();
					} else if (tableField instanceof TableFieldComponent) {
						String arrayItem = extends_value.substring(extends_value.lastIndexOf(".") + 1);
						TableFieldComponent tableFieldComponent = (TableFieldComponent) tableField;
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) tableFieldComponent
								.getExtendsEntity();
						return dataTypeComponent.getArrayItemByName(arrayItem).getRefDataType().getChangeCase();
					}
				} else if (refEntity instanceof GOT_DataTypeString) {
					return ((GOT_DataTypeString) refEntity).getChangeCase();
				} else if (refEntity instanceof GOT_DataTypeComponent) {
					GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) refEntity;
					String arrayItemName = extends_value.substring(extends_value.lastIndexOf(".") + 1);
					DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByName(arrayItemName);
					return arrayItem.getRefDataType().getChangeCase();
				}
				return GOT_Property_ChangeCase.None;
			}

			public boolean isNotNull() {
				// An explicit value wins. When it is Empty, only a string data source field
				// supplies the answer; every other case returns false.
				if (notNull != GOT_Property_Boolean.Empty) {
					return notNull.parseBoolean();
				} else {
					FormDataSourceField dataSourceField = getRefFormDataSourceField();
					if (dataSourceField instanceof FormDataSourceFieldString) {
						return ((FormDataSourceFieldString) dataSourceField).isNotNull();
					} else if (dataSourceField instanceof FormDataSourceFieldComponent) {
						// TODO: 待定
					}
				}
				return false;
			}

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeString;
			}

			public GOT_Property_Boolean getValidateLookup() {
				return validateLookup;
			}

			public GOT_Form getFormLookupRefForm() {
				// A blank formLookup_refid gives null. Otherwise the lookup form is fetched from
				// GOTManager.
				if (StringUtils.isNotBlank(formLookup_refid)) {
					return ObjectContainer.getInstance(GOTManager.class).getForm(formLookup_refid);
				}
				return null;
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				propertyMap.put("StringSize", getStringSize());
				propertyMap.put("SearchMode", searchMode.name());
				// Unlike most property maps, an unset FormLookup is written as "" rather than
				// null. A set id must resolve to a form, because its name is read without a null
				// check.
				if (this.formLookup_refid != null) {
					GOT_Form lookupForm = ObjectContainer.getInstance(GOTManager.class).getForm(formLookup_refid);
					propertyMap.put("FormLookup", lookupForm.getName());
				} else {
					propertyMap.put("FormLookup", "");
				}
				// validateLookup, returnLookup and searchMode are read without null checks, so
				// they must be set when the map is built.
				propertyMap.put("ValidateLookup", validateLookup.getText());
				propertyMap.put("ReturnLookup", returnLookup.name());
				propertyMap.put("Trim", getTrim().name());
				propertyMap.put("ChangeCase", getChangeCase().name());
				// The FilterField entry holds the name of the form item referenced by
				// filterEditor_refid, looked up in the same design. That item must exist once the
				// id is set.
				if (this.filterEditor_refid != null) {
					FormItem filterEditorFormItem = FormDesign.this.getFormItem(filterEditor_refid);
					propertyMap.put("FilterField", filterEditorFormItem.getName());
				} else {
					propertyMap.put("FilterField", null);
				}
				propertyMap.put("AllowKeyIn", allowKeyIn);
				propertyMap.put("NotNull", isNotNull());
				propertyMap.put("Regular", regular);
				return propertyMap;
			}

		}

		// endregion

		// region Long

		public class FormItem_EditorLong extends FormItem_Editor {

			protected String regular;
			protected GOT_Property_Boolean showZero;
			protected GOT_Property_Boolean thousandSeperator;
			protected GOT_Property_Boolean notNull;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeLong;
			}

			public boolean getShowZero() {
				// An explicit value wins. Otherwise the data source field is used, and it must be
				// a long field or the cast fails. Next comes an extended GOT_DataTypeLong, and
				// finally true.
				if (showZero != GOT_Property_Boolean.Empty) {
					return showZero.parseBoolean();
				} else {
					FormDataSourceFieldLong dataSourceField = (FormDataSourceFieldLong) this.getRefFormDataSourceField();
					GOT_Entity refEntity = getExtendsRefEntity();
					if (dataSourceField != null) {
						return dataSourceField.getShowZero();
					} else if (refEntity instanceof GOT_DataTypeLong) {
						return ((GOT_DataTypeLong) refEntity).getShowZero().parseBoolean();
					}
				}
				return true;// default
			}

			public boolean getThousandSeperator() {
				// Same chain as getShowZero, with false as the final default.
				if (thousandSeperator != GOT_Property_Boolean.Empty) {
					return thousandSeperator.parseBoolean();
				} else {
					FormDataSourceFieldLong dataSourceField = (FormDataSourceFieldLong) this.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getThousandSeperator();
					} else {
						GOT_Entity extendsRefEntity = getExtendsRefEntity();
						if (extendsRefEntity instanceof GOT_DataTypeLong) {
							return ((GOT_DataTypeLong) extendsRefEntity).getThousandSeperator().parseBoolean();
						}
					}
				}
				return false;// default
			}

			public boolean getNotNull() {
				// No extended-entity fallback exists here. Without an explicit value or a long
				// data source field, the result is false.
				if (notNull != GOT_Property_Boolean.Empty) {
					return notNull.parseBoolean();
				} else {
					FormDataSourceFieldLong dataSourceField = (FormDataSourceFieldLong) this.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getNotNull();
					}
				}
				return false;// default
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Regular", regular);
				propertyMap.put("ShowZero", getShowZero());
				propertyMap.put("ThousandSeperator", getThousandSeperator());
				propertyMap.put("NotNull", getNotNull());
				return propertyMap;
			}
		}

		// endregion

		// region Decimal

		public class FormItem_EditorDecimal extends FormItem_Editor {

			/**
			 * -1 means unset. getNumOfDecimals then reads the TableFieldDecimal behind the data
			 * source field, bypassing the data source field's own settings.
			 */
			protected int numOfDecimals;// NumOfDecimals
			protected GOT_Property_RoundOff roundOff;// RoundOff
			protected String regular;
			protected GOT_Property_Boolean showZero;
			protected GOT_Property_Boolean thousandSeperator;
			protected int displayDecimals;
			protected String displayStyle;
			protected GOT_Property_Boolean notNull;

			public int getNumOfDecimals() {
				// Resolution order: the own value first. Then the decimal table field behind any
				// data source field; a non-decimal table field fails the cast. Next comes an
				// extended GOT_DataTypeDecimal, and finally -1.
				if (numOfDecimals != -1) {
					return numOfDecimals;
				} else {
					FormDataSourceField formDataSourceField = getRefFormDataSourceField();
					if (formDataSourceField != null) {
						TableFieldDecimal tableField = (TableFieldDecimal) formDataSourceField.getRefTableField();
						return tableField.getNumOfDecimals();
					} else {
						GOT_Entity extendsRefEntity = getExtendsRefEntity();
						if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
							return ((GOT_DataTypeDecimal) extendsRefEntity).getNumOfDecimals();
						}
					}
				}
				return -1;
			}

			public GOT_Property_RoundOff getRoundOff() {
				// Same chain as getNumOfDecimals, with HalfUp as the final default.
				if (roundOff != GOT_Property_RoundOff.Empty) {
					return roundOff;
				} else {
					FormDataSourceField formDataSourceField = getRefFormDataSourceField();
					if (formDataSourceField != null) {
						TableFieldDecimal tableField = (TableFieldDecimal) formDataSourceField.getRefTableField();
						return tableField.getRoundOff();
					} else {
						GOT_Entity extendsRefEntity = getExtendsRefEntity();
						if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
							return ((GOT_DataTypeDecimal) extendsRefEntity).getRoundOff();
						}
					}
				}
				return GOT_Property_RoundOff.HalfUp;
			}

			public String getRegular() {
				// Same chain again. When nothing resolves, the field itself is returned, which is
				// null at that point.
				if (regular != null) {
					return regular;
				} else {
					FormDataSourceField formDataSourceField = getRefFormDataSourceField();
					if (formDataSourceField != null) {
						TableFieldDecimal tableField = (TableFieldDecimal) formDataSourceField.getRefTableField();
						return tableField.getRegular();
					} else {
						GOT_Entity extendsRefEntity = getExtendsRefEntity();
						if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
							return ((GOT_DataTypeDecimal) extendsRefEntity).getRegular();
						}
					}
				}
				return regular;
			}

			public boolean getShowZero() {
				// The data source field is cast to the decimal type, so a linked field of any
				// other type fails the cast. Without one, an extended GOT_DataTypeDecimal is used,
				// and finally true.
				if (showZero != GOT_Property_Boolean.Empty) {
					return showZero.parseBoolean();
				} else {
					FormDataSourceFieldDecimal dataSourceField = (FormDataSourceFieldDecimal) this
							.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getShowZero();
					} else {
						GOT_Entity extendsRefEntity = getExtendsRefEntity();
						if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
							return ((GOT_DataTypeDecimal) extendsRefEntity).getShowZero().parseBoolean();
						}
					}
				}
				return true;// default
			}

			public boolean getThousandSeperator() {
				if (thousandSeperator != GOT_Property_Boolean.Empty) {
					return thousandSeperator.parseBoolean();
				} else {
					FormDataSourceFieldDecimal dataSourceField = (FormDataSourceFieldDecimal) this
							.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getThousandSeperator();
					} else {
						GOT_Entity extendsRefEntity = getExtendsRefEntity();
						if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
							return ((GOT_DataTypeDecimal) extendsRefEntity).getThousandSeperator().parseBoolean();
						}
					}
				}
				return false;// default
			}

			public int getDisplayDecimals() {
				// Same chain as getShowZero. Here the data source field applies its own table
				// fallback, and the final default is -1.
				if (displayDecimals != -1) {
					return displayDecimals;
				} else {
					FormDataSourceFieldDecimal dataSourceField = (FormDataSourceFieldDecimal) this
							.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getDisplayDecimals();
					} else {
						GOT_Entity extendsRefEntity = getExtendsRefEntity();
						if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
							return ((GOT_DataTypeDecimal) extendsRefEntity).getDisplayDecimals();
						}
					}
				}
				return -1;
			}

			public String getDisplayStyle() {
				// Only null counts as unset. The final default is "" rather than null.
				if (displayStyle != null) {
					return displayStyle;
				} else {
					FormDataSourceFieldDecimal dataSourceField = (FormDataSourceFieldDecimal) this
							.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getDisplayStyle();
					} else {
						GOT_Entity extendsRefEntity = getExtendsRefEntity();
						if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
							return ((GOT_DataTypeDecimal) extendsRefEntity).getDisplayStyle();
						}
					}
				}
				return "";// default
			}

			public boolean getNotNull() {
				// No extended-entity fallback exists here. Without an explicit value or a decimal
				// data source field, the result is false.
				if (notNull != GOT_Property_Boolean.Empty) {
					return notNull.parseBoolean();
				} else {
					FormDataSourceFieldDecimal dataSourceField = (FormDataSourceFieldDecimal) this
							.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getNotNull();
					}
				}
				return false;// default
			}

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeDecimal;
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Regular", getRegular());
				propertyMap.put("ShowZero", getShowZero());
				propertyMap.put("DisplayDecimals", getDisplayDecimals());
				propertyMap.put("NumOfDecimals", getNumOfDecimals());
				propertyMap.put("DisplayStyle", getDisplayStyle());
				propertyMap.put("ThousandSeperator", getThousandSeperator());
				propertyMap.put("RoundOff", getRoundOff().name());
				propertyMap.put("NotNull", getNotNull());
				return propertyMap;
			}
		}

		// endregion

		// region Date

		public class FormItem_EditorDate extends FormItem_Editor {

			protected String regular;
			protected String displayStyle;
			protected GOT_Property_Boolean notNull;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeDate;
			}

			public String getRegular() {
				// Reads the extended table field directly, not the data source field. A non-table
				// extended entity gives "". A table field that is not a date field fails the cast.
				if (regular != null) {
					return regular;
				} else {
					TableFieldDate extendsRefTableField = (TableFieldDate) getExtendsRefTableField();
					if (extendsRefTableField != null) {
						return extendsRefTableField.getRegular();
					}
				}
				return "";// default
			}

			public String getDisplayStyle() {
				// Resolution order: the own style, then the date data source field's style, then
				// an extended GOT_DataTypeDate, and finally "".
				if (displayStyle != null) {
					return displayStyle;
				} else {
					FormDataSourceFieldDate dataSourceField = (FormDataSourceFieldDate) this
							.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getDisplayStyle();
					} else {
						GOT_Entity extendsRefEntity = getExtendsRefEntity();
						if (extendsRefEntity instanceof GOT_DataTypeDate) {
							return ((GOT_DataTypeDate) extendsRefEntity).getDisplayStyle();
						}
					}
				}
				return "";// default
			}

			public boolean getNotNull() {
				if (notNull != GOT_Property_Boolean.Empty) {
					return notNull.parseBoolean();
				} else {
					FormDataSourceFieldDate dataSourceField = (FormDataSourceFieldDate) this
							.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getNotNull();
					}
				}
				return false;// default
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				propertyMap.put("DisplayStyle", getDisplayStyle());
				propertyMap.put("NotNull", getNotNull());
				return propertyMap;
			}

		}

		// endregion

		// region Time

		public class FormItem_EditorTime extends FormItem_Editor {

			protected String regular;
			protected String displayStyle;
			protected GOT_Property_Boolean notNull;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeTime;
			}

			public String getRegular() {
				// Same as the date editor's getRegular, but the extended table field must be a
				// TableFieldTime.
				if (regular != null) {
					return regular;
				} else {
					TableFieldTime extendsRefTableField = (TableFieldTime) getExtendsRefTableField();
					if (extendsRefTableField != null) {
						return extendsRefTableField.getRegular();
					}
				}
				return "";// default
			}

			public String getDisplayStyle() {
				// Same chain as the date editor. Here the fallbacks are a time data source field
				// and a GOT_DataTypeTime.
				if (displayStyle != null) {
					return displayStyle;
				} else {
					FormDataSourceFieldTime dataSourceField = (FormDataSourceFieldTime) this
							.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getDisplayStyle();
					} else {
						GOT_Entity extendsRefEntity = getExtendsRefEntity();
						if (extendsRefEntity instanceof GOT_DataTypeTime) {
							return ((GOT_DataTypeTime) extendsRefEntity).getDisplayStyle();
						}
					}
				}
				return "";// default
			}

			public boolean getNotNull() {
				if (notNull != GOT_Property_Boolean.Empty) {
					return notNull.parseBoolean();
				} else {
					FormDataSourceFieldTime dataSourceField = (FormDataSourceFieldTime) this
							.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getNotNull();
					}
				}
				return false;// default
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				propertyMap.put("DisplayStyle", getDisplayStyle());
				propertyMap.put("NotNull", getNotNull());
				return propertyMap;
			}
		}

		// endregion

		// region DateTime

		public class FormItem_EditorDateTime extends FormItem_Editor {

			protected String regular;
			protected String displayStyle;
			protected GOT_Property_Boolean notNull;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeDateTime;
			}

			public String getRegular() {
				// Same as the date editor's getRegular, but the extended table field must be a
				// TableFieldDateTime.
				if (regular != null) {
					return regular;
				} else {
					TableFieldDateTime extendsRefTableField = (TableFieldDateTime) getExtendsRefTableField();
					if (extendsRefTableField != null) {
						return extendsRefTableField.getRegular();
					}
				}
				return "";// default
			}

			public String getDisplayStyle() {
				// Same chain again. Here the fallbacks are a date-time data source field and a
				// GOT_DataTypeDateTime.
				if (displayStyle != null) {
					return displayStyle;
				} else {
					FormDataSourceFieldDateTime dataSourceField = (FormDataSourceFieldDateTime) this
							.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getDisplayStyle();
					} else {
						GOT_Entity extendsRefEntity = getExtendsRefEntity();
						if (extendsRefEntity instanceof GOT_DataTypeDateTime) {
							return ((GOT_DataTypeDateTime) extendsRefEntity).getDisplayStyle();
						}
					}
				}
				return "";// default
			}

			public boolean getNotNull() {
				if (notNull != GOT_Property_Boolean.Empty) {
					return notNull.parseBoolean();
				} else {
					FormDataSourceFieldDateTime dataSourceField = (FormDataSourceFieldDateTime) this
							.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getNotNull();
					}
				}
				return false;// default
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				propertyMap.put("DisplayStyle", getDisplayStyle());
				propertyMap.put("NotNull", getNotNull());
				return propertyMap;
			}
		}

		// endregion

		// region Boolean

		public class FormItem_EditorBoolean extends FormItem_Editor {

			protected String displayStyle;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeBoolean;
			}

			public String getDisplayStyle() {
				// Resolution order: the own style, then a boolean data source field, then an
				// extended GOT_DataTypeBoolean, and finally "".
				if (displayStyle != null) {
					return displayStyle;
				} else {
					FormDataSourceFieldBoolean dataSourceField = (FormDataSourceFieldBoolean) this
							.getRefFormDataSourceField();
					if (dataSourceField != null) {
						return dataSourceField.getDisplayStyle();
					} else {
						GOT_Entity extendsRefEntity = getExtendsRefEntity();
						if (extendsRefEntity instanceof GOT_DataTypeBoolean) {
							return ((GOT_DataTypeBoolean) extendsRefEntity).getDisplayStyle();
						}
					}
				}
				return "";// default
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				propertyMap.put("DisplayStyle", getDisplayStyle());
				return propertyMap;
			}
		}

		// endregion

		// region Enum

		public class FormItem_EditorEnum extends FormItem_Editor {

			protected GOT_Property_EnumSource enumSource;// EnumSource
			protected String regular;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeEnum;
			}

			public GOT_Property_EnumSource getEnumSource() {
				return enumSource;
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				// enumSource must be non-null, because its name is read directly.
				propertyMap.put("Source", getEnumSource().name());
				List<Map<String, String>> dataProvider = null;
				FormDataSourceField formDataSourceField = getRefFormDataSourceField();
				// An enum data source field always yields a non-null list, even an empty one. In
				// that case the extended-entity fallback below is skipped.
				if (formDataSourceField instanceof FormDataSourceFieldEnum) {
					FormDataSourceFieldEnum formDataSourceFieldEnum = (FormDataSourceFieldEnum) formDataSourceField;
					dataProvider = formDataSourceFieldEnum.getDataProvider();
				}
				if (dataProvider == null) {
					GOT_Entity extendsRefEntity = getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeEnum) {
						dataProvider = ((GOT_DataTypeEnum) extendsRefEntity).getDataProvider();
					} else if (extendsRefEntity instanceof GOT_Enum) {
						// Each enum item becomes a map with "label" and "value" keys. The value is
						// the item's int as a decimal string; for example, 3 becomes "3".
						dataProvider = new ArrayList<>();
						GOT_Enum enumEntity = (GOT_Enum) extendsRefEntity;
						List<GOT_EnumItem> enumItems = enumEntity.getEnumItems();
						for (GOT_EnumItem enumItem : enumItems) {
							Map<String, String> item = new HashMap<String, String>();
							item.put("label", enumItem.getLabel());
							item.put("value", Integer.toString(enumItem.getValue()));
							dataProvider.add(item);
						}
					}
				}
				// An editor with no enum source at all gets an immutable empty list rather than
				// null.
				propertyMap.put("DataProvider", dataProvider != null ? dataProvider : Collections.emptyList());
				return propertyMap;
			}
		}

		// endregion

		public class FormItem_Text extends FormItem {

			/**
			 * Static text item. Its label and sizes are returned as stored, with no fallback.
			 */
			protected String label;
			protected int displayLength;// DisplayLength
			protected int displayHeight;// DisplayHeight

			public String getLabel() {
				return label;
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Label", label);
				propertyMap.put("DisplayLength", displayLength);
				propertyMap.put("DisplayHeight", displayHeight);
				return propertyMap;
			}

		}

		public class FormItem_FieldGroup extends FormItem_Container {

			/**
			 * A group of fields bound to a component. The component is either a table field, given
			 * by component_refEntityId and component_refInnerId, or a component data type. It is
			 * optionally tied to a data source.
			 */
			protected GOT_Property_FieldGroupMode fieldGroupMode;// FieldGroupMode
			protected String label;// Label
			protected String dataSource_refid;// DataSource
			protected String fieldGroup_refid;// FieldGroup
			protected String component_refEntityId;// Component-refid
			protected String component_refInnerId;// Component-innerId
			protected int rowsOrColumns;// RowsOrColumns
			/**
			 * Starts at -1 and is returned without any fallback by getDisplayLength.
			 */
			protected int displayLength = -1;// DisplayLength

			@Override
			public GOT_Property_Boolean getVisible() {
				// When the item's own value is Empty and the component entity is a table, the
				// visible flag of the data source field for that table field is used. That field
				// may be a component field or a normal field. This path needs the data source to
				// resolve. In every other case the stored value, which is Empty, is returned.
				if (visible != GOT_Property_Boolean.Empty) {
					return visible;
				}
				GOT_Entity componentRefEntity = ObjectContainer.getInstance(GOTManager.class)
						.getEntity(component_refEntityId);
				if (componentRefEntity instanceof GOT_Table) {
					FormDataSourceField formDataSourceField = this.getRefDataSource()
							.getDataSourceFieldByTableFieldId(component_refInnerId);
					if (formDataSourceField instanceof FormDataSourceFieldComponent) {
						return ((FormDataSourceFieldComponent) formDataSourceField).getVisible();
					} else if (formDataSourceField instanceof FormDataSourceFieldNormal) {
						return ((FormDataSourceFieldNormal) formDataSourceField).getVisible();
					}
				}
				return super.getVisible();
			}

			public String getLabel() {
				// Resolution order: a non-blank own label, then the table field's label for a
				// table component or the component data type's label, and finally "".
				if (StringUtils.isNotBlank(label)) {
					return label;
				}
				GOT_Entity componentRefEntity = ObjectContainer.getInstance(GOTManager.class)
						.getEntity(component_refEntityId);
				if (componentRefEntity instanceof GOT_Table) {
					TableField tableField = ((GOT_Table) componentRefEntity).getTableField(component_refInnerId);
					return tableField.getLabel();
				} else if (componentRefEntity instanceof GOT_DataTypeComponent) {
					return ((GOT_DataTypeComponent) componentRefEntity).getLabel();
				}
				return "";
			}

			public int getDisplayLength() {
				return displayLength;
			}

			public FormDataSource getRefDataSource() {
				return getFormDataSource(dataSource_refid);
			}

			public GOT_Entity getComponentRefEntity() {
				// A blank id gives null. Otherwise the entity is fetched from GOTManager on every
				// call.
				if (StringUtils.isNotBlank(component_refEntityId)) {
					return ObjectContainer.getInstance(GOTManager.class).getEntity(component_refEntityId);
				}
				return null;
			}

			public TableFieldComponent getComponentRefTableField() {
				// Only a table entity yields a field, and that field is cast to
				// TableFieldComponent.
				if (StringUtils.isNotBlank(component_refInnerId)) {
					GOT_Entity entity = getComponentRefEntity();
					if (entity instanceof GOT_Table) {
						return (TableFieldComponent) ((GOT_Table) entity).getTableField(component_refInnerId);
					}
				}
				return null;
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Label", getLabel());
				// With a data source, Component is a table field's name or a data type's name.
				// Without one, only a data type name is used and a table component gives null. A
				// set dataSource_refid must resolve, because its name is read directly.
				if (dataSource_refid != null) {
					FormDataSource formDataSource = getFormDataSource(dataSource_refid);
					propertyMap.put("DataSource", formDataSource.getName());
					GOT_Entity entity = getComponentRefEntity();
					if (entity instanceof GOT_Table) {
						TableFieldComponent tableField = getComponentRefTableField();
						propertyMap.put("Component", tableField.getName());
					} else if (entity instanceof GOT_DataType) {
						propertyMap.put("Component", entity.getName());
					} else {
						propertyMap.put("Component", null);
					}
				} else {
					propertyMap.put("DataSource", null);
					GOT_Entity entity = getComponentRefEntity();
					if (entity instanceof GOT_DataType) {
						propertyMap.put("Component", entity.getName());
					} else {
						propertyMap.put("Component", null);
					}
				}
				propertyMap.put("DisplayLength", getDisplayLength());
				propertyMap.put("RowsOrColumns", rowsOrColumns);
				return propertyMap;
			}

		}

		/**
		 * 按钮组
		 */
		public class FormItem_ButtonGroup extends FormItem_Container {

		}

		/**
		 * 下拉按钮，挂菜单
		 */
		public class FormItem_ButtonMenu extends FormItem_ButtonBase {

		}

		/**
		 * A button bound to a menu item through menuItem_refid.
		 */
		public class FormItem_MenuItemButton extends FormItem_ButtonBase {

			protected String menuItem_refid;// MenuItem

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				// The menu item must resolve here, because its name is read without a null check,
				// unlike in getLabel.
				GOT_MenuItem menuItem = ObjectContainer.getInstance(GOTManager.class).getMenuItem(menuItem_refid);
				propertyMap.put("MenuItem", menuItem.getName());
				return propertyMap;
			}

			@Override
			public String getLabel() {
				// Resolution order: a non-blank own label, then the menu item's label, then the
				// item name through the base class.
				if (StringUtils.isNotBlank(label)) {
					return label;
				}
				GOT_MenuItem menuItem = ObjectContainer.getInstance(GOTManager.class).getMenuItem(menuItem_refid);
				if (menuItem != null) {
					return menuItem.getLabel();
				}
				return super.getLabel();
			}
		}

		/**
		 * A button bound to another form through form_refid.
		 */
		public class FormItem_SubFormButton extends FormItem_ButtonBase {

			protected String form_refid;// SubForm

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				// form_refid must resolve to a form, because its name is read without a null
				// check.
				GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(form_refid);
				propertyMap.put("SubForm", form.getName());
				return propertyMap;
			}
		}

		public class FormItem_Button extends FormItem_ButtonBase {

			protected GOT_Property_ButtonType buttonType;// ButtonType

			public GOT_Property_ButtonType getButtonType() {
				return buttonType;
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				// buttonType must be set, because its name is read directly.
				propertyMap.put("ButtonType", getButtonType().name());
				return propertyMap;
			}
		}

		/**
		 * Base of all buttons. It holds the label, icon, shortcut and data source settings shared
		 * by every button type.
		 */
		public abstract class FormItem_ButtonBase extends FormItem {

			protected String label;// Label
			protected boolean hasIcon;// HasIcon
			protected String shortCut;// ShortCut
			protected String dataSource_refid;// DataSource
			protected boolean autoSaveRecord;// AutoSaveRecord
			protected boolean allowMultiSelect;// AllowMultiSelect
			protected GOT_Property_AuthorityLevel authorityLevel;// AuthorityLevel

			public boolean isHasIcon() {
				return hasIcon;
			}

			public String getShortCut() {
				return shortCut;
			}

			public boolean isAutoSaveRecord() {
				return autoSaveRecord;
			}

			public boolean isAllowMultiSelect() {
				return allowMultiSelect;
			}

			public GOT_Property_AuthorityLevel getAuthorityLevel() {
				return authorityLevel;
			}

			public String getLabel() {
				// A label that is null, empty or whitespace falls back to the item name.
				if (StringUtils.isNotBlank(label)) {
					return label;
				}
				return getName();
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Label", getLabel());
				propertyMap.put("ShortCut", getShortCut());
				propertyMap.put("AutoSaveRecord", isAutoSaveRecord());
				propertyMap.put("AllowMultiSelect", isAllowMultiSelect());
				// A set dataSource_refid must resolve to a source, because its name is read
				// directly. An unset id writes null.
				if (dataSource_refid != null) {
					FormDataSource formDataSource = getFormDataSource(dataSource_refid);
					propertyMap.put("DataSource", formDataSource.getName());
				} else {
					propertyMap.put("DataSource", null);
				}
				// authorityLevel must be set, because its name is read directly.
				propertyMap.put("AuthorityLevel", getAuthorityLevel().name());
				propertyMap.put("HasIcon", isHasIcon());
				return propertyMap;
			}
		}

		/**
		 * Base of items that lay out children. Its only addition to the map is the layout name.
		 */
		public abstract class FormItem_Container extends FormItem {

			protected GOT_Property_Layout layout;// Layout

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				// layout must be non-null when the map is built.
				propertyMap.put("Layout", layout.name());
				return propertyMap;
			}

		}

		/**
		 * A tab item with no properties beyond FormItem.
		 */
		public class FormItem_Tab extends FormItem {

		}

		/**
		 * A tab page container with a stored label and no fallback.
		 */
		public class FormItem_TabPage extends FormItem_Container {

			protected String label;// Label

			public String getLabel() {
				return label;
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Label", getLabel());
				return propertyMap;
			}
		}

		/**
		 * A divided-box container that adds nothing to FormItem_Container.
		 */
		public class FormItem_DividedBox extends FormItem_Container {

		}

		/**
		 * A group container. Its label and flags are returned as stored.
		 */
		public class FormItem_Group extends FormItem_Container {

			protected String label;// Label
			protected GOT_Property_GroupType groupType;// GroupType
			protected boolean showLabel;// ShowLabel
			protected boolean collapsible;// Collapsible

			public String getLabel() {
				return label;
			}

			public GOT_Property_GroupType getGroupType() {
				return groupType;
			}

			public boolean isShowLabel() {
				return showLabel;
			}

			public boolean isCollapsible() {
				return collapsible;
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Label", getLabel());
				// groupType must be set, because its name is read directly.
				propertyMap.put("GroupType", getGroupType().name());
				propertyMap.put("ShowLabel", isShowLabel());
				propertyMap.put("Collapsible", isCollapsible());
				return propertyMap;
			}
		}

		/**
		 * A grid container bound to a data source. freezeColumns starts at 0.
		 */
		public class FormItem_DataGrid extends FormItem_Container {

			protected String dataSource_refid;// DataSource
			protected int rows;// Rows
			protected int freezeColumns = 0;// FreezeColumns
			protected GOT_Property_DataGridHeaderHeight headerHeight;// HeaderHeight

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				if (this.dataSource_refid != null) {
					// A set dataSource_refid must resolve, and headerHeight must be non-null, for
					// the map to be built.
					FormDataSource formDataSource = getFormDataSource(dataSource_refid);
					propertyMap.put("DataSource", formDataSource.getName());
				} else {
					propertyMap.put("DataSource", null);
				}
				propertyMap.put("HeaderHeight", headerHeight.name());
				propertyMap.put("Rows", rows);
				propertyMap.put("FreezeColumns", freezeColumns);
				return propertyMap;
			}

		}

		/**
		 * An image item. url and suffix are passed through unchanged, and multipleImage starts
		 * false.
		 */
		public class FormItem_Image extends FormItem {

			protected String dataSource_refid;// DataSource
			protected String url;// URL
			protected String suffix;// Suffix
			protected GOT_Property_PopupMode popupMode;// PopupMode
			protected GOT_Property_ImageLayoutMode imageLayoutMode;// ImageLayoutMode
			protected String failureImage;// FailureImage
			protected boolean multipleImage = false;// MultipleImage

			public String getUrl() {
				return url;
			}

			public String getSuffix() {
				return suffix;
			}

			public GOT_Property_PopupMode getPopupMode() {
				return popupMode;
			}

			public GOT_Property_ImageLayoutMode getImageLayoutMode() {
				return imageLayoutMode;
			}

			public String getFailureImage() {
				return failureImage;
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				// A set data source id must resolve to a source. popupMode and imageLayoutMode
				// must be non-null, because their names are read directly.
				if (dataSource_refid != null) {
					FormDataSource formDataSource = getFormDataSource(dataSource_refid);
					propertyMap.put("DataSource", formDataSource.getName());
				} else {
					propertyMap.put("DataSource", null);
				}
				propertyMap.put("URL", getUrl());
				propertyMap.put("Suffix", getSuffix());
				propertyMap.put("PopupMode", getPopupMode().name());
				propertyMap.put("ImageLayoutMode", getImageLayoutMode().name());
				propertyMap.put("FailureImage", getFailureImage());
				propertyMap.put("MultipleImage", multipleImage);
				return propertyMap;
			}

		}

		/**
		 * A plugin item bound to an optional data source. Its plugin type and parameter string are
		 * passed through unchanged.
		 */
		public class FormItem_Plugin extends FormItem {

			protected String dataSource_refid;// DataSource
			protected GOT_Property_PluginType pluginType;// PluginType
			protected String parameters;// Parameters

			public GOT_Property_PluginType getPluginType() {
				return pluginType;
			}

			public String getParameters() {
				return parameters;
			}

			public FormDataSource getRefDataSource() {
				// A blank dataSource_refid gives null here. getPropertyMap tests only for null, so
				// it still attempts the lookup for a blank id.
				if (StringUtils.isNotBlank(dataSource_refid)) {
					return getFormDataSource(dataSource_refid);
				}
				return null;
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();
				if (dataSource_refid != null) {
					FormDataSource formDataSource = getFormDataSource(dataSource_refid);
					propertyMap.put("DataSource", formDataSource.getName());
				} else {
					propertyMap.put("DataSource", null);
				}
				// pluginType must be set, because its name is read directly.
				propertyMap.put("PluginType", pluginType.name());
				propertyMap.put("Parameters", getParameters());
				return propertyMap;
			}
		}

		public FormItem getFormItem(String formItemId) {
			// Calls equals on the argument, so formItemId must be non-null. Items with a null id
			// simply never match, and a miss returns null.
			for (FormItem formItem : this.formItems) {
				if (formItemId.equals(formItem.getId())) {
					return formItem;
				}
			}
			return null;
		}

		/**
		 * 根据FormItem名称查询窗体项
		 * 
		 * @param formItemName
		 * @return
		 */
		public FormItem getFormItemByName(String formItemName) {
			// Calls equals on each item's name, so every item needs a non-null name. The first
			// match wins.
			for (FormItem formItem : this.formItems) {
				if (formItem.getName().equals(formItemName)) {
					return formItem;
				}
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public <T extends FormItem> List<T> getFormItemsByType(Class<T> formItemClazz) {
			List<T> formItems = new ArrayList<>();
			// Reads the enclosing form's formDesign list, not this instance's list.
			for (FormItem formItem : GOT_Form.this.formDesign.formItems) {
				// 沿继承链向上查找，直到FormItem为止（不含FormItem本身）
				for (Class<?> clazz = formItem.getClass(); clazz != FormItem.class; clazz = clazz.getSuperclass()) {
					if (clazz == formItemClazz) {
						formItems.add((T) formItem);
						break;
					}
				}
			}
			return formItems;
		}

		public List<FormItem> getFormItems() {
			return Collections.unmodifiableList(formItems);
		}

		public Map<String, Map<String, Object>> getFormItemsProperty() {
			// Returns one entry per item, keyed "formId_itemId", plus one design entry keyed
			// "formId_FormDesign". For example, form "12" with item "5" gives the key "12_5".
			// Items with the same id overwrite each other, and the HashMap keeps no order.
			Map<String, Map<String, Object>> propertys = new HashMap<>();
			String formId = GOT_Form.this.getId();
			for (FormItem formItem : formItems) {
				Map<String, Object> propertyMap = formItem.getPropertyMap();
				propertys.put(new StringBuilder().append(formId).append("_").append(formItem.getId()).toString(),
						propertyMap);
			}
			Map<String, Object> propertyMap = new HashMap<>();
			// A width or height of -1 is written as "". Layout and AllowEdit are stored as the raw
			// values, not as names.
			propertyMap.put("Width", width == -1 ? "" : width);
			propertyMap.put("Height", height == -1 ? "" : height);
			propertyMap.put("AllowResize", allowResize);
			propertyMap.put("Layout", layout);
			propertyMap.put("AllowEdit", allowEdit);
			propertys.put(new StringBuilder().append(formId).append("_FormDesign").toString(), propertyMap);
			return propertys;
		}

		public int[] getFormItemIds() {
			// 窗体项id按数值排序
			int[] formItemIds = new int[formItems.size()];
			for (int i = 0; i < formItemIds.length; i++) {
				// Every item id must parse as an int, or NumberFormatException is thrown. Sorting
				// by number gives, for ids "10", "2" and "7", the result [2, 7, 10], where a
				// string sort would give "10", "2", "7".
				formItemIds[i] = Integer.parseInt(formItems.get(i).getId());
			}
			Arrays.sort(formItemIds);
			return formItemIds;
		}

	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Form;
	}

	public GOT_Property_FormType getFormType() {
		return formType;
	}

	/**
	 * 获取窗体的显示标题
	 * 
	 * @return
	 */
	public String getFormTitle() {
		// Needs the first root data source's table to resolve whenever a root exists, because its
		// label is read without a null check.
		if (StringUtils.isNotBlank(title)) {
			return title;
		}
		// Only the first root in declaration order is considered. A blank label there falls
		// through to the entity name.
		List<FormDataSourceRoot> formDataSourceRoots = getFormDataSourceRoots();
		if (formDataSourceRoots.isEmpty() == false) {
			FormDataSourceRoot formDataSourceRoot = formDataSourceRoots.get(0);
			GOT_Table refTable = formDataSourceRoot.getRefTable();
			if (StringUtils.isNotBlank(refTable.getLabel())) {
				return refTable.getLabel();
			}
		}
		return this.getName();
	}

	/**
	 * 根据id取窗体项数据源
	 * 
	 * @param formDataSourceId
	 *            - Form.FormDataSources.Source的id
	 * @return
	 */
	public FormDataSource getFormDataSource(String formDataSourceId) {
		// Calls equals on each source's id, so every source needs a non-null id. A null or unknown
		// argument returns null, and the first match wins.
		for (FormDataSource formDataSource : this.formDataSources.sources) {
			if (formDataSource.getId().equals(formDataSourceId)) {
				return formDataSource;
			}
		}
		return null;
	}

	public FormDataSource getFormDataSourceByName(String formDataSourceName) {
		// Exact, case-sensitive match on the source name. Every source needs a non-null name.
		for (FormDataSource formDataSource : this.formDataSources.sources) {
			if (formDataSource.getName().equals(formDataSourceName)) {
				return formDataSource;
			}
		}
		return null;
	}

	/**
	 * 获取root数据源
	 * 
	 * @return
	 */
	public List<FormDataSourceRoot> getFormDataSourceRoots() {
		// Returns a new list each call, holding only the FormDataSourceRoot instances in
		// declaration order. The list is empty when no root exists.
		List<FormDataSourceRoot> formDataSourceRoots = new ArrayList<>();
		for (FormDataSource formDataSource : formDataSources.sources) {
			if (formDataSource instanceof FormDataSourceRoot) {
				formDataSourceRoots.add((FormDataSourceRoot) formDataSource);
			}
		}
		return formDataSourceRoots;
	}

	public List<FormDataSource> getFormDataSources() {
		// Read-only view of the live source list.
		return Collections.unmodifiableList(formDataSources.sources);
	}

	public FormDesign getFormDesign() {
		return formDesign;
	}

}
