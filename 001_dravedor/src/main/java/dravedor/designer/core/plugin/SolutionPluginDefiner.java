/*
 * Contract for writing a plugin definition, built from its solution, id, name, version, label and
 * dependency list, into a given plugin directory.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.dependencies.Dependency;

import java.io.File;
import java.util.List;

/**
 * 方案插件定义器，生成方案插件目录中的ApplicationPlugin.xml
 */
public interface SolutionPluginDefiner {

	public void defineSolutionPlugin(String solutionName, String id, String name, String version, String label,
			List<Dependency> dependencies, File solutionPluginDir);
}
