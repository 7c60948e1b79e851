package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition;

import java.util.List;

/**
 * 表单内元素注册器
 *
 */
public interface FormItemRegistry {

	/**
	 * 登记表单内元素定义
	 */
	public void registerFormItem(FormItemDefinition formItemDefinition);

	/**
	 * 根据FormId获取表单内元素定义
	 */
	public List<FormItemDefinition> getFormItems(String formId);

}
