/*
 * Thin wrappers over commons-lang3 StringUtils for blank tests, first-letter case, whitespace
 * stripping and zero padding.
 */
package dravedor.erp.framework.tools;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具。空白字符按Character.isWhitespace判断。
 */
public class StringHelper {

	/**
	 * null、空串或只含空白字符时为true
	 */
	public static boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}

	public static boolean isNotBlank(String str) {
		return StringUtils.isNotBlank(str);
	}

	/**
	 * 首字母小写，如RecId变为recId
	 */
	public static String lowerFirst(String str) {
		return StringUtils.uncapitalize(str);
	}

	/**
	 * 首字母大写，如recId变为RecId
	 */
	public static String upperFirst(String str) {
		return StringUtils.capitalize(str);
	}

	/**
	 * 去除左侧空白
	 */
	public static String trimLeft(String str) {
		// A null strip set makes stripStart remove whitespace; null input returns null.
		return StringUtils.stripStart(str, null);
	}

	/**
	 * 去除右侧空白
	 */
	public static String trimRight(String str) {
		return StringUtils.stripEnd(str, null);
	}

	/**
	 * 去除两侧空白
	 */
	public static String trimLeftRight(String str) {
		return StringUtils.strip(str);
	}

	/**
	 * 去除全部空白，包括中间的空白
	 */
	public static String trimThrough(String str) {
		// Whitespace is removed everywhere, so " a b " becomes "ab".
		return StringUtils.deleteWhitespace(str);
	}

	/**
	 * 数字转为字符串，不足length位时左侧补0，如long2str(6, 2)为"06"
	 */
	public static String long2str(long value, int length) {
		// leftPad only adds characters and never cuts: long2str(123, 2) gives "123", and
		// long2str(-5, 3) gives "0-5".
		return StringUtils.leftPad(String.valueOf(value), length, '0');
	}
}
