/*
 * contextMap command argument: a command type plus one key and its value.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * contextMap命令的参数
 */
public class ContextMapArg implements Serializable {
	private static final long serialVersionUID = 1L;
	public String cmdType;
	public String key;
	public Object value;
}
