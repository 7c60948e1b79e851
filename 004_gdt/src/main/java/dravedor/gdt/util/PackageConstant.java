/*
 * Validates version strings made of exactly three dot-separated numbers; for example, 1.0.0 and
 * 10.2.33 pass, while 0.1.0, 1.0 and null fail.
 */
package dravedor.gdt.util;

import java.util.regex.Pattern;

/**
 * 打包规范
 */
public final class PackageConstant {

	/**
	 * 版本规范x.y.z，例如1.0.0；主版本号不以0开头
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("[1-9][0-9]*(\\.[0-9]+){2}");

	private PackageConstant() {
	}

	/**
	 * 版本号是否符合x.y.z规范
	 */
	public static boolean versionCheck(String version) {
		return version != null && VERSION_PATTERN.matcher(version).matches();
	}
}
