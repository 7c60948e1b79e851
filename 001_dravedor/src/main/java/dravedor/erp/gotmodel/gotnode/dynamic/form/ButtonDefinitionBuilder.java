/*
 * Builder for a single button that adds data-source binding to the generic item builder.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

public class ButtonDefinitionBuilder extends FormItemDefinitionBuilder<ButtonDefinition, ButtonDefinitionBuilder> {
	
	public ButtonDefinitionBuilder(Class<? extends DravedorForm> formClass, String butttonName) {
		super(formClass, butttonName);
	}

	/**
	 * Gets the named data source from the form that GOTManager holds under this item's form id. It
	 * stores the source's name as the DataSource value, then puts the source's id into the innerId
	 * of that property.
	 */
	public ButtonDefinitionBuilder setDataSource(String dataSourceName) {
		// 引用(reference)的innerId: 表单内的FormDataSource.id
		GOTManager gotInnerManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Form formEntity = gotInnerManager.getForm(formItemDefinition.getFormId());
		GOT_Form.FormDataSource formDataSource = formEntity.getFormDataSourceByName(dataSourceName);
		this.setProperty("DataSource", formDataSource.getName());
		formItemDefinition.getProperty("DataSource").setInnerId(formDataSource.getId());
		return this;
	}

}
