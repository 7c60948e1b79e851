/*
 * Turns a dom4j Form element into a GOT_Form. It starts from the base parser's result, reads the
 * title and form type, then builds the FormDataSources block (data sources with their fields and
 * relation items) and the FormDesign block, whose nested FormItems are flattened into one list.
 * Each typed node is dispatched on its type attribute to a matching inner class created with the
 * enclosing object's new, so every part is bound to its owner; an unknown type throws
 * ERPException. Absent properties fall back to the defaults passed to getEnumProperty and
 * getVisibleProperty.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Form节点解析器。
 * 未设置的int为-1，未设置的字符串为null；GOT_Form取name()的枚举属性未设置时给默认值。
 */
class Dom4jFormParser extends Dom4jParserBase<GOT_Form> {

	/**
	 * Only non-null elements named exactly Form are accepted; any other name or null returns
	 * false.
	 */
	@Override
	public boolean supports(Element element) {
		return element != null && "Form".equals(element.getName());
	}

	@Override
	public GOT_Form parser(Element element) {
		// The object returned by the base parser is used as is, and the rest of this method fills
		// only Form-specific parts on it.
		GOT_Form form = super.parser(element);
		form.title = getPropertyValue(element, "Title");
		// When FormType is absent, the form type falls back to Normal.
		form.formType = getEnumProperty(element, "FormType", GOT_Property_FormType.class, GOT_Property_FormType.Normal);

		// <FormDataSources>，节点不存在时也创建空的数据源集合
		form.formDataSources = form.new FormDataSources();
		// dom4j element() returns the first child with this name, or null; the empty collection
		// created just above is then kept as it is.
		Element dataSourcesElement = element.element("FormDataSources");
		if (dataSourcesElement != null) {
			setInnerAttributes(form.formDataSources, dataSourcesElement);
			// ReturnTable is read as an entity reference, but ReturnField as an inner id within
			// that entity, so the two use different helpers.
			form.formDataSources.returnTable_refid = getPropertyRefEntityId(dataSourcesElement, "ReturnTable");
			form.formDataSources.returnField_refid = getPropertyRefInnerid(dataSourcesElement, "ReturnField");
			// elements() returns only direct children in document order, so sources keep the order
			// in which they appear in the XML.
			List<Element> dataSourceElements = dataSourcesElement.elements("FormDataSource");
			for (Element dataSourceElement : dataSourceElements) {
				form.formDataSources.sources.add(createFormDataSource(form, dataSourceElement));
			}
		}

		// <FormDesign>，节点不存在时也创建空的设计
		form.formDesign = form.new FormDesign();
		// Width and height are preset to -1, the marker for an unset int, so a form without a
		// FormDesign element still carries that marker.
		form.formDesign.width = -1;
		form.formDesign.height = -1;
		Element designElement = element.element("FormDesign");
		if (designElement != null) {
			GOT_Form.FormDesign formDesign = form.formDesign;
			setInnerAttributes(formDesign, designElement);
			formDesign.width = getPropertyIntValue(designElement, "Width");
			formDesign.height = getPropertyIntValue(designElement, "Height");
			formDesign.allowResize = getPropertyBooleanValue(designElement, "AllowResize");
			// When Layout is absent, the layout falls back to vertical.
			formDesign.layout = getEnumProperty(designElement, "Layout", GOT_Property_Layout.class, GOT_Property_Layout.vertical);
			formDesign.allowEdit = getPropertyBooleanValue(designElement, "AllowEdit");
			// Passing null as the parent id marks the top-level items as having no parent
			// FormItem.
			addFormItems(formDesign, designElement, null);
		}

		return form;
	}

	// region FormDataSource

	/**
	 * type属性为Root或Join
	 */
	private GOT_Form.FormDataSource createFormDataSource(GOT_Form form, Element dataSourceElement) {
		// Only Root and Join are handled; any other value, including a missing type, reaches the
		// exception below.
		String type = getTypeAttribute(dataSourceElement);
		GOT_Form.FormDataSource dataSource;
		if ("Root".equals(type)) {
			GOT_Form.FormDataSourceRoot root = form.new FormDataSourceRoot();
			root.relationSource_refid = getPropertyRefInnerid(dataSourceElement, "RelationSource");
			// When RelationType is absent, the relation type falls back to None.
			root.relationType = getEnumProperty(dataSourceElement, "RelationType", GOT_Property_RelationType.class, GOT_Property_RelationType.None);
			root.fetchAll = getPropertyBooleanValue(dataSourceElement, "FetchAll");
			root.defaultOrderBy_refid = getPropertyRefInnerid(dataSourceElement, "DefaultOrderBy");
			root.reverse = getPropertyBooleanValue(dataSourceElement, "Reverse");
			// StartPosition and InsertAt default to null rather than an enum constant, so readers
			// of these two fields must handle null.
			root.startPosition = getEnumProperty(dataSourceElement, "StartPosition", GOT_Property_StartPosition.class, null);
			root.insertAt = getEnumProperty(dataSourceElement, "InsertAt", GOT_Property_InsertAt.class, null);
			root.externalJoin = getPropertyBooleanValue(dataSourceElement, "ExternalJoin");
			root.lockField = getPropertyValue(dataSourceElement, "LockField");
			root.allowAdd = getPropertyBooleanValue(dataSourceElement, "AllowAdd");
			root.allowDelete = getPropertyBooleanValue(dataSourceElement, "AllowDelete");
			root.allowEdit = getPropertyBooleanValue(dataSourceElement, "AllowEdit");
			root.allowSave = getPropertyBooleanValue(dataSourceElement, "AllowSave");
			root.allowChangeQuery = getPropertyBooleanValue(dataSourceElement, "AllowChangeQuery");
			root.allowExport = getPropertyBooleanValue(dataSourceElement, "AllowExport");
			root.allowAttachment = getPropertyBooleanValue(dataSourceElement, "AllowAttachment");
			dataSource = root;
		} else if ("Join".equals(type)) {
			GOT_Form.FormDataSourceJoin join = form.new FormDataSourceJoin();
			join.joinSource_refid = getPropertyRefInnerid(dataSourceElement, "JoinSource");
			// When JoinType is absent, the join type falls back to InnerJoin.
			join.joinType = getEnumProperty(dataSourceElement, "JoinType", GOT_Property_JoinType.class, GOT_Property_JoinType.InnerJoin);
			dataSource = join;
		} else {
			throw new ERPException(String.format("%s类型FormDataSource未配置解析器", type));
		}
		// Common inner attributes are applied only after the subtype-specific properties, and the
		// same order is used for fields, relation items and form items.
		setInnerAttributes(dataSource, dataSourceElement);
		// The table is an entity reference, unlike the inner-id references used for sources and
		// fields.
		dataSource.table_refid = getPropertyRefEntityId(dataSourceElement, "Table");
		dataSource.label = getLabelProperty(dataSourceElement);

		// <FormDataSourceFields>
		List<Element> fieldElements = dataSourceElement.selectNodes("./FormDataSourceFields/FormDataSourceField");
		for (Element fieldElement : fieldElements) {
			dataSource.fields.add(createFormDataSourceField(dataSource, fieldElement));
		}

		// <FormDataSourceRelation>
		Element relationElement = dataSourceElement.element("FormDataSourceRelation");
		// Without a FormDataSourceRelation element, formDataSourceRelation is not assigned here.
		if (relationElement != null) {
			GOT_Form.FormDataSource.FormDataSourceRelation relation = dataSource.new FormDataSourceRelation();
			setInnerAttributes(relation, relationElement);
			List<Element> itemElements = relationElement.elements("FormDataSourceRelationItem");
			for (Element itemElement : itemElements) {
				String itemType = getTypeAttribute(itemElement);
				GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItem item;
				// A Normal item links a field to a parent field, a Fixed item gives a field a
				// constant Value, and a ParentFixed item gives the parent field a constant Value
				// without setting field_refid.
				if ("Normal".equals(itemType)) {
					GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal normal = relation.new FormDataSourceRelationItemNormal();
					normal.field_refid = getFieldRefInnerId(itemElement);
					normal.parentField_refid = getPropertyRefInnerid(itemElement, "ParentField");
					item = normal;
				} else if ("Fixed".equals(itemType)) {
					GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed fixed = relation.new FormDataSourceRelationItemFixed();
					fixed.field_refid = getFieldRefInnerId(itemElement);
					fixed.value = getPropertyValue(itemElement, "Value");
					item = fixed;
				} else if ("ParentFixed".equals(itemType)) {
					GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemParentFixed parentFixed = relation.new FormDataSourceRelationItemParentFixed();
					parentFixed.parentField_refid = getPropertyRefInnerid(itemElement, "ParentField");
					parentFixed.value = getPropertyValue(itemElement, "Value");
					item = parentFixed;
				} else {
					throw new ERPException(String.format("%s类型FormDataSourceRelationItem未配置解析器", itemType));
				}
				setInnerAttributes(item, itemElement);
				// Relation items are kept in document order.
				relation.items.add(item);
			}
			dataSource.formDataSourceRelation = relation;
		}
		return dataSource;
	}

	/**
	 * type属性为String、Long、Decimal、Date、Time、DateTime、Boolean、Enum、Component
	 */
	private GOT_Form.FormDataSource.FormDataSourceField createFormDataSourceField(GOT_Form.FormDataSource dataSource, Element fieldElement) {
		// Any type outside the eight handled below, including a missing type, throws.
		String type = getTypeAttribute(fieldElement);
		GOT_Form.FormDataSource.FormDataSourceField field;
		if ("String".equals(type)) {
			GOT_Form.FormDataSource.FormDataSourceFieldString stringField = dataSource.new FormDataSourceFieldString();
			stringField.notnull = getNotNullPropertyEnum(fieldElement);
			field = stringField;
		} else if ("Long".equals(type)) {
			GOT_Form.FormDataSource.FormDataSourceFieldLong longField = dataSource.new FormDataSourceFieldLong();
			longField.notnull = getNotNullPropertyEnum(fieldElement);
			longField.showZero = getShowZeroProperty(fieldElement);
			longField.thousandSeperator = getThousandSeperatorProperty(fieldElement);
			field = longField;
		} else if ("Decimal".equals(type)) {
			GOT_Form.FormDataSource.FormDataSourceFieldDecimal decimalField = dataSource.new FormDataSourceFieldDecimal();
			decimalField.notnull = getNotNullPropertyEnum(fieldElement);
			decimalField.showZero = getShowZeroProperty(fieldElement);
			decimalField.thousandSeperator = getThousandSeperatorProperty(fieldElement);
			decimalField.displayDecimals = getDisplayDecimalsProperty(fieldElement);
			decimalField.displayStyle = getDisplayStyleProperty(fieldElement);
			field = decimalField;
		} else if ("Date".equals(type)) {
			GOT_Form.FormDataSource.FormDataSourceFieldDate dateField = dataSource.new FormDataSourceFieldDate();
			dateField.notnull = getNotNullPropertyEnum(fieldElement);
			dateField.displayStyle = getDisplayStyleProperty(fieldElement);
			field = dateField;
		} else if ("Time".equals(type)) {
			GOT_Form.FormDataSource.FormDataSourceFieldTime timeField = dataSource.new FormDataSourceFieldTime();
			timeField.notnull = getNotNullPropertyEnum(fieldElement);
			timeField.displayStyle = getDisplayStyleProperty(fieldElement);
			field = timeField;
		} else if ("DateTime".equals(type)) {
			GOT_Form.FormDataSource.FormDataSourceFieldDateTime dateTimeField = dataSource.new FormDataSourceFieldDateTime();
			dateTimeField.notnull = getNotNullPropertyEnum(fieldElement);
			dateTimeField.displayStyle = getDisplayStyleProperty(fieldElement);
			field = dateTimeField;
		} else if ("Boolean".equals(type)) {
			GOT_Form.FormDataSource.FormDataSourceFieldBoolean booleanField = dataSource.new FormDataSourceFieldBoolean();
			booleanField.displayStyle = getDisplayStyleProperty(fieldElement);
			field = booleanField;
		} else if ("Enum".equals(type)) {
			// Enum fields read no type-specific properties; only the shared properties further
			// down apply.
			field = dataSource.new FormDataSourceFieldEnum();
		} else if ("Component".equals(type)) {
			GOT_Form.FormDataSource.FormDataSourceFieldComponent componentField = dataSource.new FormDataSourceFieldComponent();
			// Component fields set AllowEdit (default Empty) and Visible (default True) here
			// themselves.
			componentField.allowEdit = getEnumProperty(fieldElement, "AllowEdit", GOT_Property_AllowEdit.class, GOT_Property_AllowEdit.Empty);
			componentField.visible = getVisibleProperty(fieldElement, GOT_Property_Boolean.True);
			field = componentField;
		} else {
			throw new ERPException(String.format("%s类型FormDataSourceField未配置解析器", type));
		}

		// Subtypes of FormDataSourceFieldNormal also get help text, display length and default
		// value, with AllowEdit falling back to Empty and Visible to True when these properties
		// are absent.
		if (field instanceof GOT_Form.FormDataSource.FormDataSourceFieldNormal) {
			GOT_Form.FormDataSource.FormDataSourceFieldNormal normalField = (GOT_Form.FormDataSource.FormDataSourceFieldNormal) field;
			normalField.helpText = getHelpTextProperty(fieldElement);
			normalField.displayLength = getDisplayLengthProperty(fieldElement);
			normalField.defaultValue = getDefaultProperty(fieldElement);
			normalField.allowEdit = getEnumProperty(fieldElement, "AllowEdit", GOT_Property_AllowEdit.class, GOT_Property_AllowEdit.Empty);
			normalField.visible = getVisibleProperty(fieldElement, GOT_Property_Boolean.True);
		}
		setInnerAttributes(field, fieldElement);
		// Field引用表字段：refinnerid为字段id，Value为字段名称（数组项为"字段.数组项"）
		field.field_refid = getFieldRefInnerId(fieldElement);
		field.field_Text = getPropertyValue(fieldElement, "Field");
		field.label = getLabelProperty(fieldElement);
		// Fetch is read for every field type, including Enum and Component.
		field.fetch = getPropertyBooleanValue(fieldElement, "Fetch");
		return field;
	}

	// endregion

	// region FormDesign

	/**
	 * 嵌套的FormItem按文档顺序平铺到formItems，父节点为外层的FormItem
	 */
	private void addFormItems(GOT_Form.FormDesign formDesign, Element parentElement, String parentFormItemId) {
		// Walks the tree depth-first in document order, adding each item before its children. For
		// example, A containing B and C, followed by D, gives the list A, B, C, D: B and C point
		// to A's id, and A and D point to parentFormItemId.
		List<Element> itemElements = parentElement.elements("FormItem");
		for (Element itemElement : itemElements) {
			GOT_Form.FormDesign.FormItem formItem = createFormItem(formDesign, itemElement);
			formItem.parentFormItem_refId = parentFormItemId;
			formDesign.formItems.add(formItem);
			// The id is read only after createFormItem has applied setInnerAttributes to the item,
			// and it becomes the parent reference for that item's children.
			addFormItems(formDesign, itemElement, formItem.getId());
		}
	}

	/**
	 * type属性为FormItem_之后的类名，如EditorString、DataGrid、Button
	 */
	private GOT_Form.FormDesign.FormItem createFormItem(GOT_Form.FormDesign formDesign, Element itemElement) {
		// An unknown type, including a missing one, throws; the type-specific branches run first,
		// and the shared properties are read after the chain.
		String type = getTypeAttribute(itemElement);
		GOT_Form.FormDesign.FormItem formItem;
		if ("EditorString".equals(type)) {
			GOT_Form.FormDesign.FormItem_EditorString editor = formDesign.new FormItem_EditorString();
			editor.stringSize = getStringSizeProperty(itemElement);
			editor.trim = getTrimProperty(itemElement);
			editor.changeCase = getChangeCaseProperty(itemElement);
			editor.regular = getRegularProperty(itemElement);
			editor.notNull = getNotNullPropertyEnum(itemElement);
			editor.formLookup_refid = getFormLookupRefEnttiyId(itemElement);
			// ValidateLookup is read through getBooleanProperty, which keeps the Empty state when
			// the property is absent, unlike the plain boolean helpers.
			editor.validateLookup = getBooleanProperty(itemElement, "ValidateLookup");
			editor.filterField_refid = getPropertyRefInnerid(itemElement, "FilterField");
			editor.filterEditor_refid = getPropertyRefInnerid(itemElement, "FilterEditor");
			// When absent, ReturnLookup falls back to Replace and SearchMode falls back to
			// AfterInput.
			editor.returnLookup = getEnumProperty(itemElement, "ReturnLookup", GOT_Property_ReturnLookup.class, GOT_Property_ReturnLookup.Replace);
			editor.allowKeyIn = getPropertyBooleanValue(itemElement, "AllowKeyIn");
			editor.searchMode = getEnumProperty(itemElement, "SearchMode", GOT_Property_SearchMode.class, GOT_Property_SearchMode.AfterInput);
			formItem = editor;
		} else if ("EditorLong".equals(type)) {
			GOT_Form.FormDesign.FormItem_EditorLong editor = formDesign.new FormItem_EditorLong();
			editor.regular = getRegularProperty(itemElement);
			editor.showZero = getShowZeroProperty(itemElement);
			editor.thousandSeperator = getThousandSeperatorProperty(itemElement);
			editor.notNull = getNotNullPropertyEnum(itemElement);
			formItem = editor;
		} else if ("EditorDecimal".equals(type)) {
			GOT_Form.FormDesign.FormItem_EditorDecimal editor = formDesign.new FormItem_EditorDecimal();
			editor.numOfDecimals = getNumOfDecimalsProperty(itemElement);
			editor.roundOff = getRoundOfPropertyf(itemElement);
			editor.regular = getRegularProperty(itemElement);
			editor.showZero = getShowZeroProperty(itemElement);
			editor.thousandSeperator = getThousandSeperatorProperty(itemElement);
			editor.displayDecimals = getDisplayDecimalsProperty(itemElement);
			editor.displayStyle = getDisplayStyleProperty(itemElement);
			editor.notNull = getNotNullPropertyEnum(itemElement);
			formItem = editor;
		} else if ("EditorDate".equals(type)) {
			GOT_Form.FormDesign.FormItem_EditorDate editor = formDesign.new FormItem_EditorDate();
			editor.regular = getRegularProperty(itemElement);
			editor.displayStyle = getDisplayStyleProperty(itemElement);
			editor.notNull = getNotNullPropertyEnum(itemElement);
			formItem = editor;
		} else if ("EditorTime".equals(type)) {
			GOT_Form.FormDesign.FormItem_EditorTime editor = formDesign.new FormItem_EditorTime();
			editor.regular = getRegularProperty(itemElement);
			editor.displayStyle = getDisplayStyleProperty(itemElement);
			editor.notNull = getNotNullPropertyEnum(itemElement);
			formItem = editor;
		} else if ("EditorDateTime".equals(type)) {
			GOT_Form.FormDesign.FormItem_EditorDateTime editor = formDesign.new FormItem_EditorDateTime();
			editor.regular = getRegularProperty(itemElement);
			editor.displayStyle = getDisplayStyleProperty(itemElement);
			editor.notNull = getNotNullPropertyEnum(itemElement);
			formItem = editor;
		} else if ("EditorBoolean".equals(type)) {
			GOT_Form.FormDesign.FormItem_EditorBoolean editor = formDesign.new FormItem_EditorBoolean();
			editor.displayStyle = getDisplayStyleProperty(itemElement);
			formItem = editor;
		} else if ("EditorEnum".equals(type)) {
			GOT_Form.FormDesign.FormItem_EditorEnum editor = formDesign.new FormItem_EditorEnum();
			// When EnumSource is absent, it falls back to Empty.
			editor.enumSource = getEnumProperty(itemElement, "EnumSource", GOT_Property_EnumSource.class, GOT_Property_EnumSource.Empty);
			editor.regular = getRegularProperty(itemElement);
			formItem = editor;
		} else if ("Text".equals(type)) {
			GOT_Form.FormDesign.FormItem_Text text = formDesign.new FormItem_Text();
			text.label = getLabelProperty(itemElement);
			text.displayLength = getDisplayLengthProperty(itemElement);
			text.displayHeight = getDisplayHeightProperty(itemElement);
			formItem = text;
		} else if ("FieldGroup".equals(type)) {
			GOT_Form.FormDesign.FormItem_FieldGroup fieldGroup = formDesign.new FormItem_FieldGroup();
			fieldGroup.label = getLabelProperty(itemElement);
			fieldGroup.dataSource_refid = getPropertyRefInnerid(itemElement, "DataSource");
			fieldGroup.fieldGroup_refid = getPropertyRefInnerid(itemElement, "FieldGroup");
			fieldGroup.component_refEntityId = getPropertyRefEntityId(itemElement, "Component");
			fieldGroup.component_refInnerId = getPropertyRefInnerid(itemElement, "Component");
			fieldGroup.rowsOrColumns = getPropertyIntValue(itemElement, "RowsOrColumns");
			fieldGroup.displayLength = getDisplayLengthProperty(itemElement);
			// 未设置时按是否有数据源、引用字段组还是数组字段确定
			fieldGroup.fieldGroupMode = getEnumProperty(itemElement, "FieldGroupMode", GOT_Property_FieldGroupMode.class,
					GOT_Property_FieldGroupMode.valueOf((fieldGroup.dataSource_refid != null ? "DataSource_" : "NoDataSource_")
							+ (fieldGroup.component_refEntityId != null ? "Component" : "FieldGroup")));
			formItem = fieldGroup;
		} else if ("ButtonGroup".equals(type)) {
			formItem = formDesign.new FormItem_ButtonGroup();
		} else if ("ButtonMenu".equals(type)) {
			formItem = formDesign.new FormItem_ButtonMenu();
		} else if ("MenuItemButton".equals(type)) {
			GOT_Form.FormDesign.FormItem_MenuItemButton button = formDesign.new FormItem_MenuItemButton();
			button.menuItem_refid = getPropertyRefEntityId(itemElement, "MenuItem");
			formItem = button;
		} else if ("SubFormButton".equals(type)) {
			GOT_Form.FormDesign.FormItem_SubFormButton button = formDesign.new FormItem_SubFormButton();
			button.form_refid = getPropertyRefEntityId(itemElement, "SubForm");
			formItem = button;
		} else if ("Button".equals(type)) {
			GOT_Form.FormDesign.FormItem_Button button = formDesign.new FormItem_Button();
			// When ButtonType is absent, the button type falls back to Normal.
			button.buttonType = getEnumProperty(itemElement, "ButtonType", GOT_Property_ButtonType.class, GOT_Property_ButtonType.Normal);
			formItem = button;
		} else if ("Tab".equals(type)) {
			formItem = formDesign.new FormItem_Tab();
		} else if ("TabPage".equals(type)) {
			GOT_Form.FormDesign.FormItem_TabPage tabPage = formDesign.new FormItem_TabPage();
			tabPage.label = getLabelProperty(itemElement);
			formItem = tabPage;
		} else if ("DividedBox".equals(type)) {
			formItem = formDesign.new FormItem_DividedBox();
		} else if ("Group".equals(type)) {
			GOT_Form.FormDesign.FormItem_Group group = formDesign.new FormItem_Group();
			group.label = getLabelProperty(itemElement);
			// When GroupType is absent, the group type falls back to Normal.
			group.groupType = getEnumProperty(itemElement, "GroupType", GOT_Property_GroupType.class, GOT_Property_GroupType.Normal);
			group.showLabel = getPropertyBooleanValue(itemElement, "ShowLabel");
			group.collapsible = getPropertyBooleanValue(itemElement, "Collapsible");
			formItem = group;
		} else if ("DataGrid".equals(type)) {
			GOT_Form.FormDesign.FormItem_DataGrid dataGrid = formDesign.new FormItem_DataGrid();
			dataGrid.dataSource_refid = getPropertyRefInnerid(itemElement, "DataSource");
			dataGrid.rows = getPropertyIntValue(itemElement, "Rows");
			// FreezeColumns is assigned only when its text is not blank; otherwise the field keeps
			// its initial value instead of being overwritten by getPropertyIntValue.
			if (StringUtils.isNotBlank(getPropertyValue(itemElement, "FreezeColumns"))) {
				dataGrid.freezeColumns = getPropertyIntValue(itemElement, "FreezeColumns");
			}
			// When HeaderHeight is absent, the header height falls back to Row.
			dataGrid.headerHeight = getEnumProperty(itemElement, "HeaderHeight", GOT_Property_DataGridHeaderHeight.class, GOT_Property_DataGridHeaderHeight.Row);
			formItem = dataGrid;
		} else if ("Image".equals(type)) {
			GOT_Form.FormDesign.FormItem_Image image = formDesign.new FormItem_Image();
			image.dataSource_refid = getPropertyRefInnerid(itemElement, "DataSource");
			image.url = getPropertyValue(itemElement, "URL");
			image.suffix = getPropertyValue(itemElement, "Suffix");
			// When absent, PopupMode falls back to None and ImageLayoutMode falls back to Scale.
			image.popupMode = getEnumProperty(itemElement, "PopupMode", GOT_Property_PopupMode.class, GOT_Property_PopupMode.None);
			image.imageLayoutMode = getEnumProperty(itemElement, "ImageLayoutMode", GOT_Property_ImageLayoutMode.class, GOT_Property_ImageLayoutMode.Scale);
			image.failureImage = getPropertyValue(itemElement, "FailureImage");
			image.multipleImage = getPropertyBooleanValue(itemElement, "MultipleImage");
			formItem = image;
		} else if ("Plugin".equals(type)) {
			GOT_Form.FormDesign.FormItem_Plugin plugin = formDesign.new FormItem_Plugin();
			plugin.dataSource_refid = getPropertyRefInnerid(itemElement, "DataSource");
			// When PluginType is absent, the plugin type falls back to None.
			plugin.pluginType = getEnumProperty(itemElement, "PluginType", GOT_Property_PluginType.class, GOT_Property_PluginType.None);
			plugin.parameters = getPropertyValue(itemElement, "Parameters");
			formItem = plugin;
		} else {
			throw new ERPException(String.format("%s类型FormItem未配置解析器", type));
		}

		setInnerAttributes(formItem, itemElement);
		// Item width and height are kept as raw strings, unlike the int width and height of
		// FormDesign.
		formItem.width = getPropertyValue(itemElement, "Width");
		formItem.height = getPropertyValue(itemElement, "Height");
		formItem.placeHolder = getPropertyBooleanValue(itemElement, "PlaceHolder");
		formItem.skipTab = getPropertyBooleanValue(itemElement, "SkipTab");
		if (formItem instanceof GOT_Form.FormDesign.FormItem_Editor) {
			// 编辑器未设置时取数据源字段的设置
			formItem.visible = getVisibleProperty(itemElement, GOT_Property_Boolean.Empty);
			// For editors, a missing AllowEdit stays Empty rather than becoming Always, as it does
			// for other item types.
			formItem.allowEdit = getEnumProperty(itemElement, "AllowEdit", GOT_Property_AllowEdit.class, GOT_Property_AllowEdit.Empty);
			GOT_Form.FormDesign.FormItem_Editor editor = (GOT_Form.FormDesign.FormItem_Editor) formItem;
			// EditorMode has no enum default and stays null when absent.
			editor.editorMode = getEnumProperty(itemElement, "EditorMode", GOT_Property_EditorMode.class, null);
			editor.dataSource_refid = getPropertyRefInnerid(itemElement, "DataSource");
			// Extends is read three ways from the same property: its entity reference, its inner
			// id and its raw value.
			editor.extends_refEntityId = getExtendsRefEntityId(itemElement);
			editor.extends_refInnerId = getPropertyRefInnerid(itemElement, "Extends");
			editor.extends_value = getPropertyValue(itemElement, "Extends");
			editor.label = getLabelProperty(itemElement);
			editor.helpText = getHelpTextProperty(itemElement);
			editor.displayLength = getDisplayLengthProperty(itemElement);
			editor.displayHeight = getDisplayHeightProperty(itemElement);
			editor.defaultValue = getDefaultProperty(itemElement);
			editor.dataMethod = getPropertyValue(itemElement, "DataMethod");
			editor.querySource_refid = getPropertyRefInnerid(itemElement, "QuerySource");
			editor.queryField_refid = getPropertyRefInnerid(itemElement, "QueryField");
			editor.queryFilter = getPropertyValue(itemElement, "QueryFilter");
			editor.hasDropDown = getBooleanProperty(itemElement, "HasDropDown");
			// When DropDownMode is absent, the drop-down mode falls back to PullDown.
			editor.dropDownMode = getEnumProperty(itemElement, "DropDownMode", GOT_Property_DropDownMode.class, GOT_Property_DropDownMode.PullDown);
		} else if (formItem instanceof GOT_Form.FormDesign.FormItem_FieldGroup) {
			// 字段组未设置时取数组字段对应数据源字段的设置
			formItem.visible = getVisibleProperty(itemElement, GOT_Property_Boolean.Empty);
			// A field group keeps Visible as Empty when absent, but AllowEdit falls back to
			// Always.
			formItem.allowEdit = getEnumProperty(itemElement, "AllowEdit", GOT_Property_AllowEdit.class, GOT_Property_AllowEdit.Always);
		} else {
			// All other item types default to visible and always editable.
			formItem.visible = getVisibleProperty(itemElement, GOT_Property_Boolean.True);
			formItem.allowEdit = getEnumProperty(itemElement, "AllowEdit", GOT_Property_AllowEdit.class, GOT_Property_AllowEdit.Always);
		}
		// This check runs apart from the chain above, so a container type may also receive the
		// settings from one of those branches.
		if (formItem instanceof GOT_Form.FormDesign.FormItem_Container) {
			((GOT_Form.FormDesign.FormItem_Container) formItem).layout = getEnumProperty(itemElement, "Layout", GOT_Property_Layout.class, GOT_Property_Layout.vertical);
		}
		// Button properties are read after the type branch, so MenuItemButton, SubFormButton and
		// Button items, if they are ButtonBase subtypes, share these defaults; when AuthorityLevel
		// is absent, it falls back to Query.
		if (formItem instanceof GOT_Form.FormDesign.FormItem_ButtonBase) {
			GOT_Form.FormDesign.FormItem_ButtonBase button = (GOT_Form.FormDesign.FormItem_ButtonBase) formItem;
			button.label = getLabelProperty(itemElement);
			button.hasIcon = getPropertyBooleanValue(itemElement, "HasIcon");
			button.shortCut = getPropertyValue(itemElement, "ShortCut");
			button.dataSource_refid = getPropertyRefInnerid(itemElement, "DataSource");
			button.autoSaveRecord = getPropertyBooleanValue(itemElement, "AutoSaveRecord");
			button.allowMultiSelect = getPropertyBooleanValue(itemElement, "AllowMultiSelect");
			button.authorityLevel = getEnumProperty(itemElement, "AuthorityLevel", GOT_Property_AuthorityLevel.class, GOT_Property_AuthorityLevel.Query);
		}
		return formItem;
	}

	// endregion

	/**
	 * Visible未设置时取defaultValue
	 */
	private GOT_Property_Boolean getVisibleProperty(Element nodeElement, GOT_Property_Boolean defaultValue) {
		// Empty means the property was absent. For example, with no Visible property an editor
		// stays Empty and takes its data source field's setting, while a Button becomes True.
		GOT_Property_Boolean visible = getBooleanProperty(nodeElement, "Visible");
		return visible != GOT_Property_Boolean.Empty ? visible : defaultValue;
	}
}
