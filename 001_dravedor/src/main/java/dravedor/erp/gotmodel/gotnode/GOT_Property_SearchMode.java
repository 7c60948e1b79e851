/*
 * Search runs either after input is confirmed with Enter, or while typing.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_SearchMode {

	AfterInput,	// 输入完毕后回车搜索
	OnTyping,	// 输入过程中搜索

}
