/*
 * Whether a lookup result replaces or is appended to the current value.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_ReturnLookup {

	Replace,
	Append,

}
