/*
 * Contract for creating a plugin under a solution and for recycling a plugin by its name.
 */
package dravedor.designer.core.plugin;

/**
 * 方案插件工厂，负责创建方案插件，回收已有方案插件
 */
public interface SolutionPluginFactory {

	public void createSolutionPlugin(String solutionName, String solutionPluginName);

	public void recycleSolutionPlugin(String solutionPluginName);
}
