/*
 * Button form item: adds button-specific property defaults on top of the base ones.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;

public class ButtonDefinition extends BaseFormItemDefinition {

	ButtonDefinition(String formId, String formItemId, String formItemName) {
		super(formId, formItemId, formItemName);

		//添加按钮属性
		addProperty("ShortCut", null);
		addProperty("AutoSaveRecord", "true");
		addProperty("AllowMultiSelect", "true");
		addProperty("DataSource", null);
		addProperty("AuthorityLevel", null);
		addProperty("HasIcon", "false");
		addProperty("DisplayStyle", "");
		addProperty("ButtonType", "");
		// Replaces the null AuthorityLevel added above, so a new button starts with the value
		// Edit.
		addProperty("AuthorityLevel", "Edit");

	}

	@Override
	public FormItemType getFormItemType() {
		return FormItemType.Button;
	}

}
