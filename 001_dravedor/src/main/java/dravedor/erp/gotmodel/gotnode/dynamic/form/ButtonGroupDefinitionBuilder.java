/*
 * Builder for a button group that creates child builders already attached to the group. Each
 * obtain method makes a builder for the child with the same form class, places it under this group
 * and adds its definition as a child. It then returns the child builder, so the caller configures
 * the child next.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.form.DravedorForm;

public class ButtonGroupDefinitionBuilder extends FormItemDefinitionBuilder<ButtonGroupDefinition, ButtonGroupDefinitionBuilder> {
	
	public ButtonGroupDefinitionBuilder(Class<? extends DravedorForm> formClass, String formItemName) {
		super(formClass, formItemName);
	}
	
	/**
	 * Both layout methods overwrite the Layout property, so the last call wins.
	 */
	public ButtonGroupDefinitionBuilder verticalLayout() {
		setProperty("Layout", "vertical");
		return this;
	}
	
	public ButtonGroupDefinitionBuilder horizontalLayout() {
		setProperty("Layout", "horizontal");
		return this;
	}
	
	public ButtonDefinitionBuilder obtainButtonDefinitionBuilder(String buttonName) {
		ButtonDefinitionBuilder buttonDefinitionBuilder = new ButtonDefinitionBuilder(formClass, buttonName);
		// The child is attached at once, so the order of the obtain calls sets the order of the
		// children in the group.
		buttonDefinitionBuilder.setLocation(this.getFormItemId(), null);
		formItemDefinition.addChildFormItemDefinition(buttonDefinitionBuilder.getDefinition());
		return buttonDefinitionBuilder;
	}

	public MenuItemButtonDefinitionBuilder obtainMenuItemButtonDefinitionBuilder(String menuItemButtonName, Class<?> menuItemClass) {
		MenuItemButtonDefinitionBuilder menuItemButtonDefinitionBuilder = new MenuItemButtonDefinitionBuilder(formClass, menuItemButtonName);
		// The menu item class is bound before the child is placed and attached.
		menuItemButtonDefinitionBuilder.setMenuItem(menuItemClass);
		menuItemButtonDefinitionBuilder.setLocation(this.getFormItemId(), null);
		formItemDefinition.addChildFormItemDefinition(menuItemButtonDefinitionBuilder.getDefinition());
		return menuItemButtonDefinitionBuilder;
	}

	public ButtonMenuDefinitionBuilder obtainButtonMenuDefinitionBuilder(String buttonMenuName) {
		ButtonMenuDefinitionBuilder buttonMenuDefinitionBuilder = new ButtonMenuDefinitionBuilder(formClass, buttonMenuName);
		buttonMenuDefinitionBuilder.setLocation(this.getFormItemId(), null);
		formItemDefinition.addChildFormItemDefinition(buttonMenuDefinitionBuilder.getDefinition());
		return buttonMenuDefinitionBuilder;
	}

}
