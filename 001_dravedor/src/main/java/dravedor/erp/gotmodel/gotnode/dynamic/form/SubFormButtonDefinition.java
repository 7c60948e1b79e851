/*
 * Describes a sub-form button to inject into a form, declaring its properties with defaults and
 * reporting the SubFormButton type.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;

public class SubFormButtonDefinition extends BaseFormItemDefinition {

	protected SubFormButtonDefinition(String formId, String formItemId, String formItemName) {
		super(formId, formItemId, formItemName);

		// Same property set as a menu item button, except SubForm replaces MenuItem and
		// AuthorityLevel has no default.
		addProperty("ShortCut", null);
		addProperty("AutoSaveRecord", "true");
		addProperty("AllowMultiSelect", "true");
		addProperty("DataSource", null);
		addProperty("AuthorityLevel", null);
		addProperty("HasIcon", "false");
		addProperty("DisplayStyle", "");
		addProperty("SubForm", null);
	}

	@Override
	public FormItemType getFormItemType() {		
		return FormItemType.SubFormButton;
	}

}
