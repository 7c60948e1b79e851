/*
 * Dependency on the server framework version, identified only by the three inherited version
 * parts.
 */
package dravedor.erp.framework.core.dependencies;

/**
 * 对服务端框架版本的依赖（frameworkDependency）
 */
public class FrameworkDependency extends Dependency {

	public FrameworkDependency(String majorVersion, String minorVersion, String patchVersion) {
		super(majorVersion, minorVersion, patchVersion);
	}
}
