/*
 * Case conversion choice for text: none, upper, lower or unset.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_ChangeCase {

	None,
	Upper,		// 转换为大写
	Lower,		// 转换为小写
	Empty,

}
