/*
 * Single parsed form for the several boolean spellings found in GOT source files, with Empty for
 * unset values.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;

/**
 * 因GOT源文件中有多种方式表示布尔值，代码中仅使用此统一的方式进行解析处理
 */
public enum GOT_Property_Boolean {

	// 此几项为GOT源文件中的布尔值表示
	True,			// 真
	False,			// 假
	Empty,			// 空值

	;

	/**
	 * Only True gives true. False and Empty both give false, while getText keeps them apart.
	 */
	public boolean parseBoolean() {
		return this == True;
	}

	public String getText() {
		if(this == True) {
			return "true";
		} else if(this == False) {
			return "false";
		} else if(this == Empty) {
			return "";
		}
		throw new ERPException("暂不支持的Property_Boolean：" + this.name());
	}

}
