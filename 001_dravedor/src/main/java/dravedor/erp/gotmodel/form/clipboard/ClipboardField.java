/*
 * Holds one clipboard column: the property it maps to, its label and type, and for numeric columns
 * a display length and decimal count, both of which stay 0 until set.
 */
package dravedor.erp.gotmodel.form.clipboard;

import java.io.Serializable;

/**
 * 剪贴板字段
 *
 */
public class ClipboardField implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 实体属性名
	 */
	@Deprecated
	public String dataField;
	/**
	 * 中文标签名
	 */
	@Deprecated
	public String label;
	/**
	 * 字段类型
	 */
	@Deprecated
	public ClipboardFieldType fieldType;
	/**
	 * 数值类型字段的显示长度
	 */
	@Deprecated
	public int displayLength;
	/**
	 * 数值类型的小数位数
	 */
	@Deprecated
	public int numOfDecimals;
	
	/**
	 * 设置数值类型字段的显示长度
	 * @param displayLength 显示长度
	 */
	public ClipboardField setDisplayLength(int displayLength){
		// Returns this so both numeric setters can be chained straight off addClipboardField.
		this.displayLength=displayLength;
		return this;
	}
	/**
	 * 设置数值类型的小数位数
	 * @param numOfDecimals 小数位数
	 */
	public ClipboardField setNumOfDecimals(int numOfDecimals){
		this.numOfDecimals=numOfDecimals;
		return this;
	}
}
