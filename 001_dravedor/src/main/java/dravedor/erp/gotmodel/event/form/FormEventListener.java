/*
 * Base listener for form events that can be tied to one form. onApplicationEvent first filters by
 * form id, then dispatches on the event's runtime type to one of four empty hooks for subclasses
 * to override.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

public class FormEventListener implements ApplicationListener<FormEvent> {

	/**
	 * True only when built with a form id, and fixed after construction.
	 */
	private final boolean bound;

	private final String boundFormId;

	public FormEventListener() {
		bound = false;
		boundFormId = null;
	}

	/**
	 * Resolves the id through GOTManager and throws an ERROR ERPException when no form exists. The
	 * entity's own id is stored for later comparison.
	 */
	public FormEventListener(String formId) {
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		if (formEntity == null)
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("无效的Form编号%s，对应Form实体不存在", formId));

		bound = true;
		boundFormId = formEntity.getId();
	}

	@Override
	public final void onApplicationEvent(FormEvent event) {

		// 绑定了Form时只处理该Form的事件
		if (bound && !event.getFormId().equals(boundFormId)) {
			return;
		}

		// Event types other than these four fall through and are ignored.
		if (event instanceof BeforeInitEvent) {
			onBeforeInit((BeforeInitEvent) event);
		} else if (event instanceof AfterInitEvent) {
			onAfterInit((AfterInitEvent) event);
		} else if (event instanceof LookupEditorEvent) {
			onLookupEditor((LookupEditorEvent) event);
		} else if (event instanceof ModifiedEditorEvent) {
			onModifiedEditor((ModifiedEditorEvent) event);
		}
	}

	protected void onBeforeInit(BeforeInitEvent event) {

	}

	protected void onAfterInit(AfterInitEvent event) {

	}

	protected void onLookupEditor(LookupEditorEvent event) {

	}

	protected void onModifiedEditor(ModifiedEditorEvent event) {

	}

}
