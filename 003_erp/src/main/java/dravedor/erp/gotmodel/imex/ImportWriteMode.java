package dravedor.erp.gotmodel.imex;

/**
 * 导入写入模式
 */
public enum ImportWriteMode {
	/**保存*/
	Save
}
