/*
 * Serializable payload whose two public fields are set directly.
 */
package dravedor.erp.gotmodel.form.formlookup;

import java.io.Serializable;

/**
 * openLookup命令的参数：以formId的Form作为editorName编辑器的下拉窗口
 */
public class FormLookup implements Serializable {
	private static final long serialVersionUID = 1L;
	public String formId;
	public String editorName;
}
