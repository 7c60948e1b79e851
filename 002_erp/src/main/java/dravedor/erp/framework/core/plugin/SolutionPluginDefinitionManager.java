/*
 * Holds the known solution plugin definitions. They can be looked up by plugin name or by owning
 * solution, reloaded from disk, added from one path, or dropped for a whole solution.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.List;

/**
 * 方案插件定义管理器
 */
public interface SolutionPluginDefinitionManager {

	SolutionPluginDefinition getSolutionPlugin(String solutionPluginName);

	List<SolutionPluginDefinition> getSolutionPlugins(String solutionName);

	boolean solutionPluginExists(String solutionPluginName);

	void resolveSolutionPlugins();

	SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginPath);

	void removeSolutionPlugins(String solutionName);
}
