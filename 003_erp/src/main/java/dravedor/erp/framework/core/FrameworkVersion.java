/*
 * Immutable singleton holding one hard-coded version string, created eagerly when the class loads;
 * it cannot be changed at runtime.
 */
package dravedor.erp.framework.core;

/**
 * 框架版本，写入层、方案的定义文件并记入服务器启动日志。
 */
public final class FrameworkVersion {

	private static final FrameworkVersion instance = new FrameworkVersion("3.0.18");

	private final String version;

	private FrameworkVersion(String version) {
		this.version = version;
	}

	public static FrameworkVersion getInstance() {
		return instance;
	}

	public String getVersion() {
		return version;
	}
}
