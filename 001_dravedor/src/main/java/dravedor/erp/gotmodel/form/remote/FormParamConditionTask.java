/*
 * Serializable argument type for setFormParamConditionTask; it declares no fields itself.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * setFormParamConditionTask命令的参数
 */
public class FormParamConditionTask implements Serializable {
	private static final long serialVersionUID = 1L;
}
