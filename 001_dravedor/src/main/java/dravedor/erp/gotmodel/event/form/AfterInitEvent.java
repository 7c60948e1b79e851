/*
 * Deprecated form event for the after-init stage, carrying only the form id and command argument.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.gotmodel.form.remote.CommandArg;

@Deprecated
public class AfterInitEvent extends FormEvent {

	public AfterInitEvent(String formId, CommandArg arg) {
		super(formId, arg);
	}

}
