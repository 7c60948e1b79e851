/*
 * Sort direction: ascending or descending.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_SortOrder {

	/**
	 * 正序
	 */
	ASC,

	/**
	 * 倒序
	 */
	DESC,

}
