/*
 * Serializable form parameter that carries only the id of a form.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 表单参数
 */
public class FormParam implements Serializable {
	private static final long serialVersionUID = 1L;
	public String formId;
}
