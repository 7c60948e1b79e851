/*
 * Five button-style FormItem kinds, held as plain constants without data or behavior.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 动态注册的FormItem类型，名称与Form XML中FormItem的type属性一致
 */
public enum FormItemType {
	Button,
	ButtonGroup,
	ButtonMenu,
	MenuItemButton,
	SubFormButton,
}
