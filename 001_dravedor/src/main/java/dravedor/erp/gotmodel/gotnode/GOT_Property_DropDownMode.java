/*
 * Whether choices appear in a pull-down list or a popup picker.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_DropDownMode {

	/** 下拉 */
	PullDown,

	/** 弹窗选择 */
	PopUp,

}
