package dravedor.erp.gotmodel.gotnode;

/**
 * None is a real relation value here, not an unspecified marker.
 */
public enum GOT_Property_RelationType {

	// 对应值列表
	None,		// None
	Passive,	// 被动联系
	Delayed,	// 延迟联系
	Active,		// 主动联系
}
