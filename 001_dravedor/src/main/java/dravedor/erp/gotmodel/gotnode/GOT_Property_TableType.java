/*
 * Table kind: normal, or a parameter (constant) table.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_TableType {

	Normal,		// 正常
	SingleParm,	// 参数（常量）表

}
