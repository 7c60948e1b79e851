/*
 * Parses XML text with dom4j and returns the root element; a parse failure becomes an ERPException
 * that keeps the DocumentException as its cause.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.exception.ERPException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * dom4j工具
 */
public final class Dom4jUtils {

	private Dom4jUtils() {
	}

	/**
	 * 解析XML文本，返回其文档的根元素
	 */
	public static Element parserElement(String xml) {
		try {
			return DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException("解析XML出现错误", e);
		}
	}
}
