package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_Trim {

	None,
	Left,		// 去左空格
	Right,		// 去右空格
	LeftRight,	// 去左右空格
	/**
	 * Through also strips inner spaces; None and Empty remain separate values.
	 */
	Through,	// 去中间空格（并使得结果成为字符串而非数组）
	Empty,

}
