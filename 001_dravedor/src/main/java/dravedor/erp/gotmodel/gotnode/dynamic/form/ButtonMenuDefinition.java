/*
 * Button that opens a menu: it has button-like defaults with Query authority and holds buttons and
 * menu-item buttons as children, whose methods it reports as its own.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;

import java.util.ArrayList;
import java.util.List;

public class ButtonMenuDefinition extends BaseFormItemDefinition {

	ButtonMenuDefinition(String formId, String formItemId, String formItemName) {
		super(formId, formItemId, formItemName);
		
		//添加按钮菜单属性
		addProperty("ShortCut", null);
		addProperty("AutoSaveRecord", "true");
		addProperty("AllowMultiSelect", "true");
		addProperty("DataSource", null);
		addProperty("AuthorityLevel", "Query");
		addProperty("HasIcon", "false");
		addProperty("DisplayStyle", null);
		
	}

	@Override
	public FormItemType getFormItemType() {
		return FormItemType.ButtonMenu;
	}

	/**
	 * Sets this menu as the child's parent and clears the child's previous-sibling id.
	 */
	public ButtonMenuDefinition addButtonDefinition(ButtonDefinition buttonDefinition) {
		addChildFormItemDefinition(buttonDefinition);
		return this;
	}
	
	public ButtonMenuDefinition addMenuItemButtonDefinition(MenuItemButtonDefinition menuItemButtonDefinition) {
		addChildFormItemDefinition(menuItemButtonDefinition);
		return this;
	}
	
	@Override
	public List<FormItemMethod> getFormItemMethods() {
		// 汇总子元素的FormItemMethods
		List<FormItemMethod> formItemMethods = new ArrayList<>();
		this.getChildFormItemDefinitions().forEach(definition -> {
			formItemMethods.addAll(definition.getFormItemMethods());
		});
		return formItemMethods;
	}

}
