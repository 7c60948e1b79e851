package dravedor.erp.gotmodel.gotnode;

/**
 * 对应GOT中的Authority/AuthorityItem的AuthorityLevel
 */
public enum GOT_Property_AuthorityLevel {

	/**
	 * 查询
	 */
	Query,

	/**
	 * 编辑
	 */
	Edit,

	/**
	 * 删除
	 */
	Delete

}
