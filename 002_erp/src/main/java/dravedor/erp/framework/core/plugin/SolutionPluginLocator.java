/*
 * Answers where solution plugin files live. It gives the root scanned by the definition manager,
 * the plugin packages or folders of one solution, and for each plugin its model, binary, GOT,
 * resource, source, client source, library and classes directories, all as File objects.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.Collection;

/**
 * Directory layout of solution plugins: <layers root>/plg/<solution>/<plugin>, addressed by
 * solution and plugin name.
 */
public interface SolutionPluginLocator {

	//方案插件存放的根目录
	File getSolutionPluginsRoot();

	//某方案下所有的方案插件包或插件目录
	Collection<File> getSolutionPluginFiles(String solutionName);

	File getSolutionPluginModelDir(String solutionName, String pluginName);

	File getSolutionPluginBinaryDir(String solutionName, String pluginName);

	File getSolutionPluginGOTDir(String solutionName, String pluginName);

	File getSolutionPluginResourceDir(String solutionName, String solutionPluginName);

	File getSolutionPluginSourceRootDir(String solutionName, String pluginName);

	File getSolutionPluginSourceDir(String solutionName, String solutionPluginName);

	File getSolutionPluginClientSourceRootDir(String solutionName, String pluginName);

	File getSolutionPluginClientSourceDir(String solutionName, String pluginName);

	File getSolutionPluginLibDir(String solutionName, String solutionPluginName);

	File getSolutionPluginClassesDir(String solutionName, String solutionPluginName);
}
