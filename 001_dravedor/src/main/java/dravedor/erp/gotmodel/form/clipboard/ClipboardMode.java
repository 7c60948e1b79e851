/*
 * Says whether a clipboard takes data in or sends data out.
 */
package dravedor.erp.gotmodel.form.clipboard;

public enum ClipboardMode {
	/**
	 *输入模式
	 */
	In,
	/**
	 *输出模式
	 */
	Out
}
