/*
 * Computes the MD5 digest of a byte array as hex text through commons-codec.
 */
package dravedor.erp.framework.tools;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5摘要工具
 */
public class MD5Helper {

	/**
	 * 计算字节数组的MD5，返回32位小写十六进制字符串
	 */
	public static String md5Hex(byte[] data) {
		return DigestUtils.md5Hex(data);
	}
}
