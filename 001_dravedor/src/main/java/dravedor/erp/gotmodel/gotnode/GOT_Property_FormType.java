package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_FormType {

	Normal,			// 普通窗体
	Report,			// 查询界面
	Lookup,			// 查找/引用窗口
	WorkFlow,		// 工作流窗口
	SubForm,		// 子窗口
	/**
	 * The trailing semicolon ends the constant list, so members may follow it.
	 */
	;
}
