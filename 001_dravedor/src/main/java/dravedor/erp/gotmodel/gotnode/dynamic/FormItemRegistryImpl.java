/*
 * Collects form item definitions under their form id, appending each one to that form's list in
 * the order it arrives, and gives a form's items back as a read-only copy. The concurrent map and
 * copy-on-write lists let registration and reads run on different threads.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 表单内元素注册器：按FormId保存登记的表单内元素定义，保持登记顺序
 *
 */
public class FormItemRegistryImpl implements FormItemRegistry {

	private final Map<String, List<FormItemDefinition>> formItems = new ConcurrentHashMap<>();

	@Override
	public void registerFormItem(FormItemDefinition formItemDefinition) {
		// A null form id makes ConcurrentHashMap throw NullPointerException. Duplicates are not
		// filtered: registering the same definition twice lists it twice.
		formItems.computeIfAbsent(formItemDefinition.getFormId(), formId -> new CopyOnWriteArrayList<>())
				.add(formItemDefinition);
	}

	/**
	 * 未登记过的FormId返回空列表
	 */
	@Override
	public List<FormItemDefinition> getFormItems(String formId) {
		List<FormItemDefinition> definitions = formItems.get(formId);
		if (definitions == null)
			return Collections.emptyList();
		return Collections.unmodifiableList(new ArrayList<>(definitions));
	}

}
