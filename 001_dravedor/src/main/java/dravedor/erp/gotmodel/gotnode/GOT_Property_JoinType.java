package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_JoinType {

	// 此几项为属性值
	InnerJoin,		// INNER JOIN
	LeftJoin,		// LEFT JOIN
	/**
	 * The exists joins only filter rows and add no joined columns.
	 */
	ExistJoin,		// EXIST JOIN
	NotExistJoin,	// NOT EXIST JOIN

}
