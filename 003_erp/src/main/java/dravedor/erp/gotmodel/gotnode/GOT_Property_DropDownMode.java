/*
 * Choice of how a drop-down list opens: inline or as a pop-up.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_DropDownMode {
	/**下拉模式*/
	PullDown, 
	/**弹框模式*/
	Popup
}
