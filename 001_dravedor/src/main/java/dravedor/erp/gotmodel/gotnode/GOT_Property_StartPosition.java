/*
 * Start position choice: the first or the last.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_StartPosition {

	First,	// 前面的
	Last,	// 后面的

}
