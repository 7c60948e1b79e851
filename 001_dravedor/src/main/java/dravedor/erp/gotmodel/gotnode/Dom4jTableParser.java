/*
 * Builds a GOT_Table from a Table XML element. The base parser creates the table first, then the
 * label, Temporary and DefaultOrderBy properties are read. After that come the three child
 * collections: fields, field groups with their items, and indexes with their items.
 * createTableField picks the field subclass from the type attribute and fills its properties, and
 * any unknown type aborts the parse. Every child node is created with table.new or index.new, so
 * it is tied to this table instance and can later resolve its field ids through
 * GOT_Table.getTableField.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;

import java.util.List;

import org.dom4j.Element;

/**
 * Table节点解析器
 */
class Dom4jTableParser extends Dom4jParserBase<GOT_Table> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Table".equals(element.getName());
	}

	@Override
	public GOT_Table parser(Element element) {
		// The table must exist before any child is built, because the non-static inner classes
		// below need it as their enclosing instance.
		GOT_Table table = super.parser(element);
		table.label = getLabelProperty(element);
		table.temporary = getPropertyBooleanValue(element, "Temporary");
		table.defaultOrderBy_refid = getPropertyRefInnerid(element, "DefaultOrderBy");

		// <TableFields>
		List<Element> fieldElements = element.selectNodes("./TableFields/TableField");
		for (Element fieldElement : fieldElements) {
			table.tableFields.add(createTableField(table, fieldElement));
		}

		// <TableFieldGroups>
		List<Element> groupElements = element.selectNodes("./TableFieldGroups/TableFieldGroup");
		for (Element groupElement : groupElements) {
			// Field references in group items are stored only as ids and are resolved on demand,
			// so parsing groups after fields is not needed to link them.
			GOT_Table.TableFieldGroup group = table.new TableFieldGroup();
			setInnerAttributes(group, groupElement);
			List<Element> itemElements = groupElement.elements("TableFieldGroupItem");
			for (Element itemElement : itemElements) {
				GOT_Table.TableFieldGroupItem item = table.new TableFieldGroupItem();
				setInnerAttributes(item, itemElement);
				item.field_refid = getFieldRefInnerId(itemElement);
				group.items.add(item);
			}
			table.tableFieldGroups.add(group);
		}

		// <TableIndexes>
		List<Element> indexElements = element.selectNodes("./TableIndexes/TableIndex");
		for (Element indexElement : indexElements) {
			GOT_Table.TableIndex index = table.new TableIndex();
			setInnerAttributes(index, indexElement);
			List<Element> itemElements = indexElement.elements("TableIndexItem");
			for (Element itemElement : itemElements) {
				// TableIndexItem is an inner class of TableIndex, so it must be created through
				// the index instance, not the table.
				GOT_Table.TableIndex.TableIndexItem item = index.new TableIndexItem();
				setInnerAttributes(item, itemElement);
				item.field_refid = getFieldRefInnerId(itemElement);
				item.arrayItem = getPropertyValue(itemElement, "ArrayItem");
				// ASC is passed as the fallback sort order when the SortOrder property is absent.
				item.sortOrder = getEnumProperty(itemElement, "SortOrder", GOT_Property_SortOrder.class, GOT_Property_SortOrder.ASC);
				index.items.add(item);
			}
			table.tableIndexes.add(index);
		}

		return table;
	}

	/**
	 * 按type属性创建字段；未知的type抛出ERPException
	 */
	private GOT_Table.TableField createTableField(GOT_Table table, Element fieldElement) {
		// The type attribute selects the subclass. For example, type "Decimal" yields a
		// TableFieldDecimal with its eight Decimal-specific properties read here, plus the shared
		// properties read after the chain.
		String type = getTypeAttribute(fieldElement);
		GOT_Table.TableField tableField;
		if ("String".equals(type)) {
			GOT_Table.TableFieldString field = table.new TableFieldString();
			field.stringSize = getStringSizeProperty(fieldElement);
			field.trim = getTrimProperty(fieldElement);
			field.changeCase = getChangeCaseProperty(fieldElement);
			field.notNull = getNotNullPropertyEnum(fieldElement);
			tableField = field;
		} else if ("Long".equals(type)) {
			GOT_Table.TableFieldLong field = table.new TableFieldLong();
			field.notNull = getNotNullPropertyEnum(fieldElement);
			field.showZero = getShowZeroProperty(fieldElement);
			field.thousandSeperator = getThousandSeperatorProperty(fieldElement);
			tableField = field;
		} else if ("Decimal".equals(type)) {
			GOT_Table.TableFieldDecimal field = table.new TableFieldDecimal();
			field.notNull = getNotNullPropertyEnum(fieldElement);
			field.showZero = getShowZeroProperty(fieldElement);
			field.thousandSeperator = getThousandSeperatorProperty(fieldElement);
			field.numOfDecimals = getNumOfDecimalsProperty(fieldElement);
			field.roundOff = getRoundOfPropertyf(fieldElement);
			field.regular = getRegularProperty(fieldElement);
			field.displayDecimals = getDisplayDecimalsProperty(fieldElement);
			field.displayStyle = getDisplayStyleProperty(fieldElement);
			tableField = field;
		} else if ("Date".equals(type)) {
			// Date, Time and DateTime get no properties in their branches, because their shared
			// NotNull, Regular and DisplayStyle are filled by the TableFieldDateBase block below.
			tableField = table.new TableFieldDate();
		} else if ("Time".equals(type)) {
			tableField = table.new TableFieldTime();
		} else if ("DateTime".equals(type)) {
			tableField = table.new TableFieldDateTime();
		} else if ("Boolean".equals(type)) {
			GOT_Table.TableFieldBoolean field = table.new TableFieldBoolean();
			field.displayStyle = getDisplayStyleProperty(fieldElement);
			tableField = field;
		} else if ("Enum".equals(type)) {
			tableField = table.new TableFieldEnum();
		} else if ("Blob".equals(type)) {
			tableField = table.new TableFieldBlob();
		} else if ("Clob".equals(type)) {
			tableField = table.new TableFieldClob();
		} else if ("Component".equals(type)) {
			GOT_Table.TableFieldComponent field = table.new TableFieldComponent();
			field.filterField_refid = getPropertyRefInnerid(fieldElement, "FilterField");
			tableField = field;
		} else {
			// A missing or unrecognized type throws ERPException, so the whole table fails to
			// parse rather than silently dropping the field.
			throw new ERPException(String.format("%s类型TableField未配置解析器", type));
		}

		// The three date-like subclasses share these properties through TableFieldDateBase, so
		// they are set once here instead of in each branch.
		if (tableField instanceof GOT_Table.TableFieldDateBase) {
			GOT_Table.TableFieldDateBase<?> field = (GOT_Table.TableFieldDateBase<?>) tableField;
			field.notNull = getNotNullPropertyEnum(fieldElement);
			field.regular = getRegularProperty(fieldElement);
			field.displayStyle = getDisplayStyleProperty(fieldElement);
		}
		// Every branch except Component produces a TableFieldComplex, so only Component fields
		// skip DisplayLength.
		if (tableField instanceof GOT_Table.TableFieldComplex) {
			GOT_Table.TableFieldComplex field = (GOT_Table.TableFieldComplex) tableField;
			field.displayLength = getDisplayLengthProperty(fieldElement);
		}
		// AllowEdit defaults to Empty when absent. TableField.getAllowEdit later turns Empty into
		// Always.
		tableField.allowEdit = getEnumProperty(fieldElement, "AllowEdit", GOT_Property_AllowEdit.class, GOT_Property_AllowEdit.Empty);
		setInnerAttributes(tableField, fieldElement);
		// Without an Extends property extends_refid stays null, so getExtendsEntity returns null
		// and every inherited getter falls back to its default.
		if (hasExtends(fieldElement)) {
			tableField.extends_refid = getExtendsRefEntityId(fieldElement);
		}
		tableField.label = getLabelProperty(fieldElement);
		return tableField;
	}
}
