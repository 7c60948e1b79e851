/*
 * Initialization event for one form, with the form id also used as the event source.
 */
package dravedor.erp.gotmodel.event;

public class InitializeFormEvent extends InitializeEvent {

	private String formId;

	public InitializeFormEvent(String formId) {
		super(formId);
		this.formId = formId;
	}

	public String getFormId() {
		return this.formId;
	}
}
