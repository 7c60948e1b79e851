/*
 * Null or zero length counts as empty; a whitespace-only string does not.
 */
package dravedor.designer.utils;

/**
 * 字符串工具
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * null或空串
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
