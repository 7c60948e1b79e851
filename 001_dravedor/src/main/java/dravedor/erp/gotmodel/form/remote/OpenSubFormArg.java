/*
 * Argument for openSubForm, holding the id of the SubForm or WorkFlow Form.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * openSubForm命令的参数：打开SubForm或WorkFlow类型的Form
 */
public class OpenSubFormArg implements Serializable {
	private static final long serialVersionUID = 1L;
	public String subFormId;
}
