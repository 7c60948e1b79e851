/*
 * Serializable name and value pair; the value is carried as a string.
 */
package dravedor.erp.gotmodel.form.formlookup;

import java.io.Serializable;

/**
 * lookupReturn命令返回的一个字段及其值
 */
public class FormLookupReturnField implements Serializable {
	private static final long serialVersionUID = 1L;
	public String fieldName;
	public String value;
}
