package dravedor.erp.gotmodel.form.clipboard;

/**
 * Layout of clipboard data; the id-only Clipboard constructor picks DataGrid.
 */
public enum ClipboardType {
	/**
	 *文本类型
	 */
	Text,
	/**
	 *键值类型
	 */
	KeyValue,
	/**
	 *表格类型
	 */
	DataGrid
}
