/*
 * Base for form events. It holds the form id, which is also the event source, and the command
 * argument, plus a result object that listeners fill in.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;

public abstract class FormEvent extends ApplicationEvent {

	private final String formId;

	private final CommandArg commandArg;

	/**
	 * Each event gets its own new CommandResult. With no setter, listeners fill it through the
	 * getter.
	 */
	private CommandResult commandResult = new CommandResult();

	/**
	 * Package-private, so only subclasses in this package can call it.
	 */
	FormEvent(String formId, CommandArg arg) {
		super(formId);
		this.formId = formId;
		this.commandArg = arg;
	}

	public String getFormId() {
		return formId;
	}

	public CommandArg getCommandArg() {
		return commandArg;
	}

	/**
	 * 获取消息处理结果
	 */
	public CommandResult getCommandResult() {
		return this.commandResult;
	}

}
