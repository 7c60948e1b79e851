/*
 * Fluent builder for a subform button's properties. Each setter looks up a model entity through
 * the GOTManager from the object container, writes the entity's name into a named property, links
 * that property to the entity's id, and returns the builder for chaining. The data source is
 * looked up within the button's own form; the subform is looked up from a form class and must have
 * the SubForm type.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormType;

/**
 * 子窗体按钮定义构造器
 *
 */
public class SubFormButtonDefinitionBuilder extends FormItemDefinitionBuilder<SubFormButtonDefinition, SubFormButtonDefinitionBuilder> {
    /**
     * Protected, so only subclasses or code in this package create it; both arguments pass
     * unchanged to the generic form item builder.
     */
    protected SubFormButtonDefinitionBuilder(Class<? extends DravedorForm> formClass, String formItemName) {
        super(formClass, formItemName);
    }

    public SubFormButtonDefinitionBuilder setDataSource(String dataSourceName) {
        GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formItemDefinition.getFormId());
        GOT_Form.FormDataSource formDataSource = formEntity.getFormDataSourceByName(dataSourceName);
        setProperty("DataSource", formDataSource.getName());

        // Unlike setSubForm, which sets a ref entity id, the data source is linked by an inner id,
        // meaning a node inside the button's own form.
        formItemDefinition.getProperty("DataSource").setInnerId(formDataSource.getId());
        return this;
    }

    /**
     * Only a form of type SubForm is accepted; any other type throws IllegalArgumentException. The
     * SubForm property shows the subform's name and refers to its entity id.
     */
    public SubFormButtonDefinitionBuilder setSubForm(Class<? extends DravedorForm> subFormClass) {
        String formEntityId = GOTHelper.getEntityId(subFormClass);
        GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formEntityId);
        if (formEntity.getFormType() != GOT_Property_FormType.SubForm)
            throw new IllegalArgumentException(String.format("FormClass【%s】对应Form类型非SubForm", subFormClass.getName()));

        setProperty("SubForm", formEntity.getName());
        formItemDefinition.getProperty("SubForm").setRefEntitytId(formEntity.getId());
        return this;
    }
}
