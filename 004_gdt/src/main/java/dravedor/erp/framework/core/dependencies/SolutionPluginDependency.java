/*
 * Dependency on a solution plugin, identified by the pair solutionName and solutionPluginName plus
 * the inherited version parts; the getters return the strings exactly as passed to the
 * constructor.
 */
package dravedor.erp.framework.core.dependencies;

/**
 * 对方案插件的依赖（solutionPluginDependency：solutionName、solutionPluginName及版本）
 */
public class SolutionPluginDependency extends Dependency {
	private String solutionName;
	private String solutionPluginName;

	public SolutionPluginDependency(String solutionName, String solutionPluginName, String majorVersion,
			String minorVersion, String patchVersion) {
		super(majorVersion, minorVersion, patchVersion);
		this.solutionName = solutionName;
		this.solutionPluginName = solutionPluginName;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getSolutionPluginName() {
		return solutionPluginName;
	}
}
