/*
 * Concrete builder for menu item buttons; fixing both type arguments lets the base constructor
 * create a MenuItemButtonDefinition reflectively and lets inherited setters return this type. Its
 * own setters resolve a data source or a menu item entity and store both its display name and its
 * id.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;

public class MenuItemButtonDefinitionBuilder
		extends FormItemDefinitionBuilder<MenuItemButtonDefinition, MenuItemButtonDefinitionBuilder> {

	public MenuItemButtonDefinitionBuilder(Class<? extends DravedorForm> formClass, String formItemName) {
		super(formClass, formItemName);
	}

	public MenuItemButtonDefinitionBuilder setDataSource(String dataSourceName) {

		// Looks the data source up by name on the target form; the property keeps the name as its
		// value and the data source id as its inner id.
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formItemDefinition.getFormId());

		GOT_Form.FormDataSource formDataSource = formEntity.getFormDataSourceByName(dataSourceName);

		setProperty("DataSource", formDataSource.getName());
		formItemDefinition.getProperty("DataSource").setInnerId(formDataSource.getId());

		return this;
	}
	
	public MenuItemButtonDefinitionBuilder setMenuItem(Class<?> menuItemClass) {

		// The menu item is identified by its class; its name becomes the property value and its
		// entity id the reference id.
		String menuItemId = GOTHelper.getEntityId(menuItemClass);		

		GOT_MenuItem menuItemEntity = ObjectContainer.getInstance(GOTManager.class).getMenuItem(menuItemId);		

		setProperty("MenuItem", menuItemEntity.getName());
		formItemDefinition.getProperty("MenuItem").setRefEntitytId(menuItemEntity.getId());

		return this;
	}

}
