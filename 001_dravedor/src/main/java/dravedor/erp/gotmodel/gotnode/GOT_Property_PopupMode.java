package dravedor.erp.gotmodel.gotnode;

/**
 * None means no popup; otherwise one or two clicks open it.
 */
public enum GOT_Property_PopupMode {

	// 此几项为属性值
	None,
	Click,			// 单击
	DoubleClick,	// 双击

}
