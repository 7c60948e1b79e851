/*
 * Argument for openForm, naming the menu item whose Form opens in a tab.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * openForm命令的参数：在页签中打开菜单项对应的Form
 */
public class OpenFormArg implements Serializable {
	private static final long serialVersionUID = 1L;
	public String menuItemId;
}
