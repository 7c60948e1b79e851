/*
 * Carries one command to the client. Each setter assigns a single field and returns this, so a
 * task can be built in one chained expression; fields left unset stay null.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 发给客户端的一个任务命令：cmd为命令名称(见Cmd)，arg为参数，control、group、editor为命令作用的控件、数据组、编辑器
 */
public class CommandTask implements Serializable {
	private static final long serialVersionUID = 1L;
	public String cmd;
	public Object arg;
	public String control;
	public String group;
	public String editor;

	public CommandTask setArg(Object arg) {
		this.arg = arg;
		return this;
	}

	public CommandTask setControl(String control) {
		this.control = control;
		return this;
	}

	public CommandTask setGroup(String group) {
		this.group = group;
		return this;
	}

	public CommandTask setEditor(String editor) {
		this.editor = editor;
		return this;
	}
}
