/*
 * Button kinds: ordinary, or the submit and reset buttons of a query screen.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 按钮类型
 */
public enum GOT_Property_ButtonType {

	Normal,

	/**
	 * 单据查询界面的查询按钮
	 */
	QuerySubmit,

	/**
	 * 单据查询界面的重置按钮
	 */
	QueryReset

}
