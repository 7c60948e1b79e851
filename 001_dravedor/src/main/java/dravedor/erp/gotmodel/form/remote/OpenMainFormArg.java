/*
 * Argument for openMainForm, naming the menu item whose main form is opened.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * openMainForm命令的参数：打开菜单项对应的主表单，由mainForm_xxx方法返回
 */
public class OpenMainFormArg implements Serializable {
	private static final long serialVersionUID = 1L;
	public String menuItemId;
}
