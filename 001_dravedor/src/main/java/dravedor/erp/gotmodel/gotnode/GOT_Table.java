/*
 * Table entity whose fields, field groups and indexes are non-static inner classes bound to their
 * owning table. Dom4jTableParser fills them. Cross-references such as a group item's field, an
 * index item's field, a Component's filter field and DefaultOrderBy are kept as ids and resolved
 * on demand through the linear findNode lookups. Each field getter first checks its own value
 * against an "unset" marker (Empty, -1, blank or null, depending on the property). If unset, it
 * asks the Extends entity through getExtendsValue, which fetches it from GOTManager on every call,
 * and falls back to a fixed default when the parent is absent or of another kind. Collections are
 * exposed only as unmodifiable views.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

/**
 * Table实体。内部类为非静态类，字段、字段组、索引通过GOT_Table.this找到所属的表。
 * 字段的属性未设置（Empty、-1、null）时取Extends数据类型的值。
 */
public class GOT_Table extends GOT_Entity {

	protected String label;// Label
	protected boolean temporary;// Temporary
	protected String defaultOrderBy_refid;// DefaultOrderBy
	/**
	 * Kept in XML order. With duplicate ids or names, the lookup methods return the first entry.
	 */
	protected List<TableField> tableFields = new ArrayList<>();// TableFields
	protected List<TableFieldGroup> tableFieldGroups = new ArrayList<>();// TableFieldGroups
	protected List<TableIndex> tableIndexes = new ArrayList<>();// TableIndexes

	/**
	 * 表字段
	 */
	public abstract class TableField extends GOT_Inner {

		protected String extends_refid;// Extends
		protected String label;// Label
		/**
		 * The parser sets Empty when the property is absent, so null is not the unset marker here.
		 */
		protected GOT_Property_AllowEdit allowEdit;// AllowEdit

		public GOT_Table getTable() {
			// The qualified this yields the table this field was created through with table.new,
			// which is how the inner nodes reach their table.
			return GOT_Table.this;
		}

		/**
		 * 未设置时取Extends实体的标签，再取字段名称
		 */
		public String getLabel() {
			if (StringUtils.isNotBlank(this.label)) {
				return this.label;
			}
			// The same chain as GOT_DataType: own Label, then the Extends entity's label (which
			// may itself inherit), then the field name.
			return GOT_DataType.getExtendsLabel(getExtendsEntity(), this.getName());
		}

		public abstract DravedorDataType getDravedorDataType();

		public boolean hasExtends() {
			return StringUtils.isNotBlank(this.extends_refid);
		}

		/**
		 * 被继承的DataType或Enum；未继承时返回null
		 */
		public GOT_Entity getExtendsEntity() {
			return GOT_DataType.findExtendsEntity(this.extends_refid);
		}

		/**
		 * 未设置时可编辑
		 */
		public GOT_Property_AllowEdit getAllowEdit() {
			// Empty maps to Always. Any explicitly set value is returned as it is.
			if (this.allowEdit != GOT_Property_AllowEdit.Empty) {
				return this.allowEdit;
			}
			return GOT_Property_AllowEdit.Always;
		}
	}

	/**
	 * 除Component外的字段
	 */
	public abstract class TableFieldComplex extends TableField {

		/**
		 * -1 means unset, which triggers the inherited lookup below.
		 */
		protected int displayLength;// DisplayLength

		public int getDisplayLength() {
			if (this.displayLength != -1) {
				return this.displayLength;
			}
			return GOT_DataType.getExtendsDisplayLength(getExtendsEntity());
		}

		/**
		 * Extends为dataTypeClass类型的数据类型时取extendsValue的值，否则取defaultValue
		 */
		protected <D extends GOT_DataType, V> V getExtendsValue(Class<D> dataTypeClass, Function<D, V> extendsValue, V defaultValue) {
			// isInstance is false for null, so a missing Extends, an unresolved id, or a parent of
			// another kind (for example a Long field extending a String type) all return
			// defaultValue.
			GOT_Entity extendsEntity = getExtendsEntity();
			if (dataTypeClass.isInstance(extendsEntity)) {
				return extendsValue.apply(dataTypeClass.cast(extendsEntity));
			}
			return defaultValue;
		}
	}

	public class TableFieldString extends TableFieldComplex {

		protected int stringSize;// StringSize
		protected GOT_Property_Trim trim;// Trim
		protected GOT_Property_ChangeCase changeCase;// ChangeCase
		protected GOT_Property_Boolean notNull;// NotNull

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeString;
		}

		/**
		 * 与DataType相同：有Extends时取被继承数据类型的长度
		 */
		public int getStringSize() {
			// Unlike the other getters, there is no unset check. Whenever Extends resolves to a
			// GOT_DataTypeString, that type's size replaces the field's own: a field with
			// StringSize 50 extending a type with 100 reports 100. Without such a parent, the
			// field's own value is returned.
			return getExtendsValue(GOT_DataTypeString.class, GOT_DataTypeString::getStringSize, this.stringSize);
		}

		public GOT_Property_Trim getTrim() {
			if (this.trim != GOT_Property_Trim.Empty) {
				return this.trim;
			}
			// The fallback passed is this.trim, which is Empty on this path, so without a String
			// parent the result stays Empty.
			return getExtendsValue(GOT_DataTypeString.class, GOT_DataTypeString::getTrim, this.trim);
		}

		public GOT_Property_ChangeCase getChangeCase() {
			if (this.changeCase != GOT_Property_ChangeCase.Empty) {
				return this.changeCase;
			}
			// As with Trim, the fallback is the field's own Empty value.
			return getExtendsValue(GOT_DataTypeString.class, GOT_DataTypeString::getChangeCase, this.changeCase);
		}

		public boolean isNotNull() {
			// NotNull is read only from the field itself and never inherited from Extends.
			return this.notNull.parseBoolean();
		}
	}

	public class TableFieldLong extends TableFieldComplex {

		protected GOT_Property_Boolean notNull;// NotNull
		protected GOT_Property_Boolean showZero;// ShowZero
		protected GOT_Property_Boolean thousandSeperator;// ThousandSeperator

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeLong;
		}

		public boolean getNotNull() {
			return this.notNull.parseBoolean();
		}

		public boolean getShowZero() {
			if (this.showZero != GOT_Property_Boolean.Empty) {
				return this.showZero.parseBoolean();
			}
			// Own value first, then the parent Long type's ShowZero. With no Long parent the
			// result is true.
			return getExtendsValue(GOT_DataTypeLong.class, dataType -> dataType.getShowZero().parseBoolean(), true);// 与GOT_DataTypeLong相同的默认值
		}

		public boolean getThousandSeperator() {
			if (this.thousandSeperator != GOT_Property_Boolean.Empty) {
				return this.thousandSeperator.parseBoolean();
			}
			// ThousandSeperator falls back to false for Long fields when no Long parent exists.
			return getExtendsValue(GOT_DataTypeLong.class, dataType -> dataType.getThousandSeperator().parseBoolean(), false);// 与GOT_DataTypeLong相同的默认值
		}
	}

	public class TableFieldDecimal extends TableFieldComplex {

		protected GOT_Property_Boolean notNull;// NotNull
		protected GOT_Property_Boolean showZero;// ShowZero
		protected GOT_Property_Boolean thousandSeperator;// ThousandSeperator
		protected int numOfDecimals;// NumOfDecimals
		protected GOT_Property_RoundOff roundOff;// RoundOff
		protected String regular;// Regular
		protected int displayDecimals;// DisplayDecimals
		protected String displayStyle;// DisplayStyle

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeDecimal;
		}

		public boolean getNotNull() {
			return this.notNull.parseBoolean();
		}

		public boolean getShowZero() {
			if (this.showZero != GOT_Property_Boolean.Empty) {
				return this.showZero.parseBoolean();
			}
			// Decimal ShowZero defaults to true when no Decimal parent exists.
			return getExtendsValue(GOT_DataTypeDecimal.class, dataType -> dataType.getShowZero().parseBoolean(), true);// 与GOT_DataTypeDecimal相同的默认值
		}

		public boolean getThousandSeperator() {
			if (this.thousandSeperator != GOT_Property_Boolean.Empty) {
				return this.thousandSeperator.parseBoolean();
			}
			// Unlike Long fields, Decimal ThousandSeperator defaults to true.
			return getExtendsValue(GOT_DataTypeDecimal.class, dataType -> dataType.getThousandSeperator().parseBoolean(), true);// 与GOT_DataTypeDecimal相同的默认值
		}

		public int getNumOfDecimals() {
			// A field with -1 that extends a decimal type with 2 decimals reports 2. With no
			// Decimal parent, -1 is returned unchanged.
			if (this.numOfDecimals != -1) {
				return this.numOfDecimals;
			}
			return getExtendsValue(GOT_DataTypeDecimal.class, GOT_DataTypeDecimal::getNumOfDecimals, -1);
		}

		public GOT_Property_RoundOff getRoundOff() {
			if (this.roundOff != GOT_Property_RoundOff.Empty) {
				return this.roundOff;
			}
			// HalfUp is used when neither the field nor a Decimal parent sets RoundOff.
			return getExtendsValue(GOT_DataTypeDecimal.class, GOT_DataTypeDecimal::getRoundOff, GOT_Property_RoundOff.HalfUp);
		}

		public String getRegular() {
			// Here a blank string counts as unset, whereas the date fields and TableFieldBoolean
			// treat only null as unset.
			if (StringUtils.isNotBlank(this.regular)) {
				return this.regular;
			}
			return getExtendsValue(GOT_DataTypeDecimal.class, GOT_DataTypeDecimal::getRegular, "");
		}

		public int getDisplayDecimals() {
			if (this.displayDecimals != -1) {
				return this.displayDecimals;
			}
			// Like NumOfDecimals, -1 passes through when there is no Decimal parent.
			return getExtendsValue(GOT_DataTypeDecimal.class, GOT_DataTypeDecimal::getDisplayDecimals, -1);
		}

		public String getDisplayStyle() {
			if (StringUtils.isNotBlank(this.displayStyle)) {
				return this.displayStyle;
			}
			// With no Decimal parent the result is an empty string, never null.
			return getExtendsValue(GOT_DataTypeDecimal.class, GOT_DataTypeDecimal::getDisplayStyle, "");
		}
	}

	/**
	 * Date、Time、DateTime字段：Regular、DisplayStyle为null时取Extends数据类型D的值
	 */
	public abstract class TableFieldDateBase<D extends GOT_DataType> extends TableFieldComplex {

		protected GOT_Property_Boolean notNull;// NotNull
		protected String regular;// Regular
		protected String displayStyle;// DisplayStyle

		/**
		 * The subclass constructors supply this class and the two accessors, so one getRegular and
		 * one getDisplayStyle serve Date, Time and DateTime with the right parent type.
		 */
		private final Class<D> dataTypeClass;
		private final Function<D, String> extendsRegular;
		private final Function<D, String> extendsDisplayStyle;

		protected TableFieldDateBase(Class<D> dataTypeClass, Function<D, String> extendsRegular, Function<D, String> extendsDisplayStyle) {
			this.dataTypeClass = dataTypeClass;
			this.extendsRegular = extendsRegular;
			this.extendsDisplayStyle = extendsDisplayStyle;
		}

		public boolean getNotNull() {
			return this.notNull.parseBoolean();
		}

		public String getRegular() {
			// Only null counts as unset. An empty or blank string set on the field is returned as
			// it is.
			if (this.regular != null) {
				return this.regular;
			}
			// If the parent is a data type of a different date kind, for example a Date field
			// extending a Time type, the class check fails and the result is "".
			return getExtendsValue(this.dataTypeClass, this.extendsRegular, "");
		}

		public String getDisplayStyle() {
			if (this.displayStyle != null) {
				return this.displayStyle;
			}
			return getExtendsValue(this.dataTypeClass, this.extendsDisplayStyle, "");
		}
	}

	public class TableFieldDate extends TableFieldDateBase<GOT_DataTypeDate> {

		public TableFieldDate() {
			// Passing the Date class and its accessors binds inheritance to GOT_DataTypeDate only.
			super(GOT_DataTypeDate.class, GOT_DataTypeDate::getRegular, GOT_DataTypeDate::getDisplayStyle);
		}

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeDate;
		}
	}

	public class TableFieldTime extends TableFieldDateBase<GOT_DataTypeTime> {

		public TableFieldTime() {
			// Binds inheritance to GOT_DataTypeTime.
			super(GOT_DataTypeTime.class, GOT_DataTypeTime::getRegular, GOT_DataTypeTime::getDisplayStyle);
		}

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeTime;
		}
	}

	public class TableFieldDateTime extends TableFieldDateBase<GOT_DataTypeDateTime> {

		public TableFieldDateTime() {
			// Binds inheritance to GOT_DataTypeDateTime.
			super(GOT_DataTypeDateTime.class, GOT_DataTypeDateTime::getRegular, GOT_DataTypeDateTime::getDisplayStyle);
		}

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeDateTime;
		}
	}

	public class TableFieldBoolean extends TableFieldComplex {

		protected String displayStyle;// DisplayStyle

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeBoolean;
		}

		public String getDisplayStyle() {
			// Only null counts as unset, matching the date-like fields.
			if (this.displayStyle != null) {
				return this.displayStyle;
			}
			return getExtendsValue(GOT_DataTypeBoolean.class, GOT_DataTypeBoolean::getDisplayStyle, "");
		}
	}

	public class TableFieldEnum extends TableFieldComplex {

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeEnum;
		}

		/**
		 * Extends为Enum时即为该Enum，为Enum类型的DataType时取其Enum
		 */
		public GOT_Enum getEnumEntity() {
			// A directly extended Enum is returned as it is. An Enum-typed DataType is asked for
			// its Enum. Anything else, including no Extends, gives null.
			GOT_Entity extendsEntity = getExtendsEntity();
			if (extendsEntity instanceof GOT_Enum) {
				return (GOT_Enum) extendsEntity;
			} else if (extendsEntity instanceof GOT_DataTypeEnum) {
				return ((GOT_DataTypeEnum) extendsEntity).getEnumEntity();
			}
			return null;
		}

		/**
		 * 每个枚举项一行，label为标签，value为值的文本
		 */
		public List<Map<String, String>> getDataProvider() {
			GOT_Entity extendsEntity = getExtendsEntity();
			// When the parent is an Enum-typed DataType, its provider is returned directly and no
			// rows are built here.
			if (extendsEntity instanceof GOT_DataTypeEnum) {
				return ((GOT_DataTypeEnum) extendsEntity).getDataProvider();
			}
			List<Map<String, String>> dataProvider = new ArrayList<>();
			if (extendsEntity instanceof GOT_Enum) {
				for (GOT_Enum.GOT_EnumItem enumItem : ((GOT_Enum) extendsEntity).getEnumItems()) {
					Map<String, String> rowData = new HashMap<String, String>();
					rowData.put("label", enumItem.getLabel());
					// For example, an item with label "Open" and value 1 becomes the row {label:
					// "Open", value: "1"}, with the value turned into text.
					rowData.put("value", Integer.toString(enumItem.getValue()));
					dataProvider.add(rowData);
				}
			}
			// With no Enum parent the list is empty, never null.
			return dataProvider;
		}
	}

	public class TableFieldBlob extends TableFieldComplex {

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeBlob;
		}
	}

	public class TableFieldClob extends TableFieldComplex {

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeClob;
		}
	}

	/**
	 * 数组字段，Extends为Component数据类型
	 */
	public class TableFieldComponent extends TableField {

		/**
		 * Id of another field in this same table, resolved through getTableField.
		 */
		protected String filterField_refid;// FilterField

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeComponent;
		}

		public TableField getFilterField() {
			// A blank id gives null, and an id that matches no field also gives null through
			// findNode.
			if (StringUtils.isBlank(this.filterField_refid)) {
				return null;
			}
			return getTableField(this.filterField_refid);
		}
	}

	/**
	 * 字段组
	 */
	public class TableFieldGroup extends GOT_Inner {

		/**
		 * Filled by the parser. Callers only ever see the read-only view below.
		 */
		protected List<TableFieldGroupItem> items = new ArrayList<>();

		public List<TableFieldGroupItem> getTableFieldGroupItems() {
			return Collections.unmodifiableList(this.items);
		}
	}

	public class TableFieldGroupItem extends GOT_Inner {

		protected String field_refid;// Field

		public TableField getRefTableField() {
			// Resolved against the owning table on each call. The result is null when no field has
			// this id.
			return getTableField(this.field_refid);
		}
	}

	/**
	 * 索引
	 */
	public class TableIndex extends GOT_Inner {

		public class TableIndexItem extends GOT_Inner {

			protected String field_refid;// Field
			/**
			 * Raw ArrayItem property text as the parser read it.
			 */
			protected String arrayItem;// ArrayItem
			protected GOT_Property_SortOrder sortOrder;// SortOrder

			public TableField getRefTableField() {
				return getTableField(this.field_refid);
			}

			/**
			 * Component字段的数组项名称，其他字段为空
			 */
			public String getArrayItem() {
				return this.arrayItem;
			}

			public GOT_Property_SortOrder getSortOrder() {
				return this.sortOrder;
			}
		}

		/**
		 * Filled by the parser in TableIndexItem order from the XML.
		 */
		protected List<TableIndexItem> items = new ArrayList<>();

		public List<TableIndexItem> getIndexItems() {
			return Collections.unmodifiableList(this.items);
		}
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Table;
	}

	@Override
	public String getLabel() {
		if (StringUtils.isNotBlank(this.label)) {
			return this.label;
		}
		// A table's label falls back only to its name, because a table has no Extends.
		return this.getName();
	}

	public boolean isTemporary() {
		return this.temporary;
	}

	public TableField getTableField(String id) {
		// A linear scan by id that returns the first match or null.
		return findNode(this.tableFields, GOT_Node::getId, id);
	}

	public TableField getTableFieldByName(String name) {
		return findNode(this.tableFields, GOT_Node::getName, name);
	}

	public List<TableField> getTableFields() {
		return Collections.unmodifiableList(this.tableFields);
	}

	public TableIndex getTableIndex(String id) {
		return findNode(this.tableIndexes, GOT_Node::getId, id);
	}

	public TableIndex getTableIndexByName(String name) {
		return findNode(this.tableIndexes, GOT_Node::getName, name);
	}

	/**
	 * nodes中key取得的值等于value的第一个节点，没有时返回null
	 */
	private static <N extends GOT_Node> N findNode(List<N> nodes, Function<GOT_Node, String> key, String value) {
		for (N node : nodes) {
			// The key function is applied to each node and its result is compared with equals, so
			// the first node whose id or name matches wins.
			if (key.apply(node).equals(value)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * DefaultOrderBy引用的索引，未设置时返回null
	 */
	public TableIndex getDefaultOrderBy() {
		if (StringUtils.isBlank(this.defaultOrderBy_refid)) {
			return null;
		}
		// An id that matches no index also yields null.
		return getTableIndex(this.defaultOrderBy_refid);
	}

	/**
	 * 名为AutoLookup的字段组；表中没有时返回一个空的字段组
	 */
	public TableFieldGroup getAutoLookupFieldGroup() {
		for (TableFieldGroup tableFieldGroup : this.tableFieldGroups) {
			// The first group named AutoLookup is returned when several share that name.
			if (GOT_CONST.AutoLookup.equals(tableFieldGroup.getName())) {
				return tableFieldGroup;
			}
		}
		// The placeholder is not added to tableFieldGroups. Each call returns a new empty group
		// with no items, and changes to it are not kept in the table.
		TableFieldGroup autoLookup = new TableFieldGroup();
		autoLookup.name = GOT_CONST.AutoLookup;
		return autoLookup;
	}

	/**
	 * DataTypeRelation关联到本表的字符串数据类型
	 */
	public List<GOT_DataTypeString> getDataTypesForMainTable() {
		List<GOT_DataTypeString> dataTypes = new ArrayList<>();
		// Scans every loaded String data type on each call. A type qualifies when its
		// DataTypeRelation points at this table's id.
		for (GOT_DataTypeString dataType : ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_DataTypeString.class)) {
			GOT_DataTypeString.DataTypeRelation dataTypeRelation = dataType.getDataTypeRelation();
			// Types without a relation are skipped by the null check before their table id is
			// compared.
			if (dataTypeRelation != null && this.getId().equals(dataTypeRelation.table_refid)) {
				dataTypes.add(dataType);
			}
		}
		return dataTypes;
	}
}
