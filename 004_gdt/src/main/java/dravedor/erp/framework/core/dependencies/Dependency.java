/*
 * Base for dependency entries, holding the three version parts as strings. Subclasses add what is
 * depended on, such as a layer, a solution or a plugin name, while FrameworkDependency adds
 * nothing.
 */
package dravedor.erp.framework.core.dependencies;

/**
 * 依赖：被依赖对象的版本号（主版本、次版本、修订号），对应层、方案及插件定义文件dependencies中的一项。
 * A missing version part is null.
 */
public abstract class Dependency {
	private String majorVersion;
	private String minorVersion;
	private String patchVersion;

	protected Dependency(String majorVersion, String minorVersion, String patchVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.patchVersion = patchVersion;
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public String getMinorVersion() {
		return minorVersion;
	}

	public String getPatchVersion() {
		return patchVersion;
	}
}
