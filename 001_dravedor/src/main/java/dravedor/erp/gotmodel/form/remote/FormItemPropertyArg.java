/*
 * Serializable argument type for setControlProperty; it declares no fields itself.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * setControlProperty命令的参数
 */
public class FormItemPropertyArg implements Serializable {
	private static final long serialVersionUID = 1L;
}
