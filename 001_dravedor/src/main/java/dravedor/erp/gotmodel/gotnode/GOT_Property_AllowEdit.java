/*
 * Options for when editing is allowed, with Empty marking an unset value.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_AllowEdit {

	Always,
	Never,
	OnlyOnCreate,

	/**
	 * 空值
	 *
	 * 用于未指定的情况
	 */
	Empty,
}
