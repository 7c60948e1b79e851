/*
 * Lists the value types a clipboard column may hold: string, long or decimal.
 */
package dravedor.erp.gotmodel.form.clipboard;

public enum ClipboardFieldType {
	/**
	 * 字符串
	 */
	TypeString,
	/**
	 * 整型
	 */
	TypeLong,
	/**
	 * 高精度型
	 */
	TypeDecimal
}
