/*
 * Builder for a button menu that binds a data source and creates child builders for buttons and
 * menu-item buttons, already attached to the menu.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

public class ButtonMenuDefinitionBuilder extends FormItemDefinitionBuilder<ButtonMenuDefinition, ButtonMenuDefinitionBuilder> {
	
	public ButtonMenuDefinitionBuilder(Class<? extends DravedorForm> formClass, String butttonMenuName) {
		super(formClass, butttonMenuName);
	}

	/**
	 * Gets the named data source from the form that GOTManager holds for this menu's form id; the
	 * DataSource value becomes the source's name, and the source's id goes into the innerId of
	 * that property.
	 */
	public ButtonMenuDefinitionBuilder setDataSource(String dataSourceName) {
		// 引用(reference)的innerId: 表单内的FormDataSource.id
		GOTManager gotInnerManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Form formEntity = gotInnerManager.getForm(formItemDefinition.getFormId());
		GOT_Form.FormDataSource formDataSource = formEntity.getFormDataSourceByName(dataSourceName);
		this.setProperty("DataSource", formDataSource.getName());
		formItemDefinition.getProperty("DataSource").setInnerId(formDataSource.getId());
		return this;
	}

	/**
	 * Returns the child's builder instead of this one, so chained calls after it configure the new
	 * button, which is already a child of this menu.
	 */
	public ButtonDefinitionBuilder obtainButtonDefinitionBuilder(String buttonName) {
		ButtonDefinitionBuilder buttonDefinitionBuilder = new ButtonDefinitionBuilder(formClass, buttonName);
		buttonDefinitionBuilder.setLocation(this.getFormItemId(), null);
		formItemDefinition.addChildFormItemDefinition(buttonDefinitionBuilder.getDefinition());
		return buttonDefinitionBuilder;
	}
	
	public MenuItemButtonDefinitionBuilder obtainMenuItemButtonDefinitionBuilder(String menuItemButtonName, Class<?> menuItemClass) {
		MenuItemButtonDefinitionBuilder menuItemButtonDefinitionBuilder = new MenuItemButtonDefinitionBuilder(formClass, menuItemButtonName);
		// The menu item class is set first; then the child is placed under this menu and its
		// definition added as the last child.
		menuItemButtonDefinitionBuilder.setMenuItem(menuItemClass);
		menuItemButtonDefinitionBuilder.setLocation(this.getFormItemId(), null);
		formItemDefinition.addChildFormItemDefinition(menuItemButtonDefinitionBuilder.getDefinition());
		return menuItemButtonDefinitionBuilder;
	}

}
