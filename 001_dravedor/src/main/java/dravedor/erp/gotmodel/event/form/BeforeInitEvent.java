/*
 * Form event for the before-init stage, carrying only the form id and command argument.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.gotmodel.form.remote.CommandArg;

public class BeforeInitEvent extends FormEvent {

	public BeforeInitEvent(String formId, CommandArg commandArg) {
		super(formId, commandArg);
	}

}
