/*
 * Finds the plugin's owning solution through SolutionPluginDefinitionManager, locates the plugin's
 * classes and lib directories with SolutionPluginLocator, and passes them to
 * SolutionSourcePackerImpl.packBinary.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.solution.SolutionSourcePackerImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;

import java.io.File;

/**
 * 方案插件的binary/classes打包为&lt;方案插件名称&gt;.jar，binary/lib复制到lib目录
 */
public class SolutionPluginSourcePackerImpl implements SolutionPluginSourcePacker {

	@Override
	public void packSolutionPluginSource(String solutionPluginName, File targetPath) {
		String solutionName = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugin(solutionPluginName).getSolutionName();
		SolutionPluginLocator locator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		// The jar is named after the plugin alone; for example, plugin p gives p.jar in
		// targetPath, with its libraries under targetPath/lib.
		SolutionSourcePackerImpl.packBinary(solutionPluginName, locator.getSolutionPluginClassesDir(solutionName, solutionPluginName),
				locator.getSolutionPluginLibDir(solutionName, solutionPluginName), targetPath);
	}
}
