/*
 * Base for form items: it uses the node's entity id as the form id, seeds the common display
 * properties, and keeps child items and item methods in insertion order. Children are attached
 * through addChildFormItemDefinition, which also sets their parent and sibling ids; the
 * package-private bind and set methods let builders in this package change position and solution
 * name.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.gotmodel.gotnode.dynamic.InnerNodeDefinitionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

abstract class BaseFormItemDefinition extends InnerNodeDefinitionImpl implements FormItemDefinition {

	protected List<FormItemDefinition> childFormItemDefinitions = new ArrayList<>();
	private List<FormItemMethod> formItemMethods = new ArrayList<>();

	private String solutionName;

	protected BaseFormItemDefinition(String formId, String formItemId, String formItemName) {
		super(formId, formItemId, formItemName);

		//添加基本属性
		addProperty("Width", null);
		addProperty("Height", null);
		addProperty("Label", null);
		addProperty("AllowEdit", "true");
		addProperty("Visible", "true");
		addProperty("PlaceHolder", "false");
		addProperty("SkipTab", "false");
	}

	@Override
	public List<FormItemDefinition> getChildFormItemDefinitions() {
		return Collections.unmodifiableList(childFormItemDefinitions);
	}

	@Override
	public String getFormId() {
		return super.getEntityId();
	}

	protected void addChildFormItemDefinition(BaseFormItemDefinition childFormItemDefinition) {
		Objects.requireNonNull(childFormItemDefinition, "Child FormItemDefinition不允许为空");
		childFormItemDefinitions.add(childFormItemDefinition);

		// 设置formItemDefinition结点关系
		childFormItemDefinition.setParentId(this.getId());
		childFormItemDefinition.setPrevSiblingId(null);
	}

	@Override
	public List<FormItemMethod> getFormItemMethods() {
		return Collections.unmodifiableList(formItemMethods);
	}

	void addFormItemMethod(FormItemMethod formItemMethod) {
		formItemMethods.add(formItemMethod);
	}

	@Override
	public final String getSolutionName() {
		return solutionName;
	}

	void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	void bindParentFormItemId(String parentFormItemId) {
		this.setParentId(parentFormItemId);
	}

	void bindPrevSiblingFormItemId(String prevSiblingFormItemId) {
		this.setPrevSiblingId(prevSiblingFormItemId);
	}

}
