/*
 * Container item that holds buttons, menu-item buttons and button menus, laid out vertically by
 * default, and reports the methods of its children as its own.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;

import java.util.ArrayList;
import java.util.List;

public class ButtonGroupDefinition extends BaseFormItemDefinition{

	ButtonGroupDefinition(String formId, String formItemId, String formItemName) {
		super(formId, formItemId, formItemName);
		
		//添加按钮组属性
		addProperty("DataSource", null);
		addProperty("Layout", "vertical");
	}

	@Override
	public FormItemType getFormItemType() {
		return FormItemType.ButtonGroup;
	}
	
	/**
	 * Children keep the order in which they are added, and each gets this group as its parent.
	 */
	public ButtonGroupDefinition addButtonDefinition(ButtonDefinition buttonDefinition) {
		addChildFormItemDefinition(buttonDefinition);
		return this;
	}

	public ButtonGroupDefinition addMenuItemButtonDefinition(MenuItemButtonDefinition menuItemButtonDefinition) {
		addChildFormItemDefinition(menuItemButtonDefinition);
		return this;
	}
	
	public ButtonGroupDefinition addButtonMenuDefinition(ButtonMenuDefinition buttonMenuDefinition) {
		addChildFormItemDefinition(buttonMenuDefinition);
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
