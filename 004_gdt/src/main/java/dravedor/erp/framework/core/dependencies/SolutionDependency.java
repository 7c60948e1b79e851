/*
 * Dependency on a solution, identified by solutionName plus the inherited major, minor and patch
 * version strings.
 */
package dravedor.erp.framework.core.dependencies;

/**
 * 对方案的依赖（solutionDependency：solutionName及版本）
 */
public class SolutionDependency extends Dependency {
	private String solutionName;

	public SolutionDependency(String solutionName, String majorVersion, String minorVersion, String patchVersion) {
		super(majorVersion, minorVersion, patchVersion);
		this.solutionName = solutionName;
	}

	public String getSolutionName() {
		return solutionName;
	}
}
