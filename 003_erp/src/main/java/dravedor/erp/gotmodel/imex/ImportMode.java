package dravedor.erp.gotmodel.imex;

/**
 * 导入方式
 */
public enum ImportMode {
	/**追加*/
	Append
}
