/*
 * Read contract for form items: the item type, the owning form, the children, the solution name
 * and the item methods; container types report their methods from their children.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;
import dravedor.erp.gotmodel.gotnode.dynamic.InnerNodeDefinition;

import java.util.List;

public interface FormItemDefinition extends InnerNodeDefinition {

	public FormItemType getFormItemType();

	public String getFormId();

	public List<FormItemDefinition> getChildFormItemDefinitions();

	public String getSolutionName();

	public List<FormItemMethod> getFormItemMethods();

}
