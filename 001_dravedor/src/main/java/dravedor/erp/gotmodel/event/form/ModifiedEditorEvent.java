/*
 * Form event reporting that an editor's value changed, holding the editor name with the old and
 * new values as plain objects.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.gotmodel.form.remote.CommandArg;

public class ModifiedEditorEvent extends FormEvent {

	private String editorName;

	/**
	 * Both values are kept as given, so either may be null, and callers must cast them to the
	 * editor's actual type.
	 */
	private Object oldValue;

	private Object newValue;

	public ModifiedEditorEvent(String formId, String editorName, Object oldValue, Object newValue, CommandArg arg) {
		super(formId, arg);
		this.editorName = editorName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getEditorName() {
		return this.editorName;
	}

	public Object getOldValue() {
		return this.oldValue;
	}

	public Object getNewValue() {
		return this.newValue;
	}
}
