/*
 * Describes a menu item button to inject into a form: its constructor declares the properties a
 * builder may set, with their defaults, and the item reports the MenuItemButton type.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;

public class MenuItemButtonDefinition extends BaseFormItemDefinition {

	protected MenuItemButtonDefinition(String formId, String formItemId, String formItemName) {
		super(formId, formItemId, formItemName);

		// AuthorityLevel defaults to Query; DataSource and MenuItem stay null until
		// MenuItemButtonDefinitionBuilder fills them.
		addProperty("ShortCut", null);
		addProperty("AutoSaveRecord", "true");
		addProperty("AllowMultiSelect", "true");
		addProperty("DataSource", null);
		addProperty("AuthorityLevel", "Query");
		addProperty("HasIcon", "false");
		addProperty("DisplayStyle", "");
		addProperty("MenuItem", null);
	}

	@Override
	public FormItemType getFormItemType() {		
		return FormItemType.MenuItemButton;
	}

}
