/*
 * Vertical or horizontal layout direction; the constant names are lowercase.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_Layout {

	vertical,
	horizontal,

}
