/*
 * Target kind of a menu item; GOT_MenuItem resolves a form only for Form.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_MenuItemSource {

	/**
	 * 窗体
	 */
	Form,

	/**
	 * 网页
	 */
	Html,

}
