/*
 * Splits a version on dots once, at construction, and keeps only the first two parts; for example
 * "5" gives major "5".
 */
package dravedor.gdt.depend;

/**
 * 版本号解析：x.y.z形式的版本号取主版本号x、次版本号y，例如"3.0.18"为3和0，"1.2.0-Beta3"为1和2；
 * 缺少的部分为null
 */
public class VersionParser {

	private final String major;
	private final String minor;

	public VersionParser(String version) {
		String[] parts = version.split("\\.");
		this.major = parts[0];
		this.minor = parts.length > 1 ? parts[1] : null;
	}

	public String getMajor() {
		return major;
	}

	public String getMinor() {
		return minor;
	}
}
