/*
 * Dependency panel for plugin packaging. setPlugin reads the rows from ApplicationPlugin.xml in
 * the plugin directory and drops any rows shown before.
 */
package dravedor.gdt.depend;

import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;

import java.io.File;

import org.eclipse.swt.widgets.Composite;

/**
 * 插件打包的版本说明与依赖关系，依赖读自ApplicationPlugin.xml
 */
public class PlgDependencyComposite extends DependencyComposite {

	public PlgDependencyComposite(Composite parent, int style, boolean editable) {
		super(parent, style, editable);
	}

	public void setPlugin(SolutionPluginDefinition solutionPluginDefinition) {
		loadDependencies(new File(solutionPluginDefinition.getSolutionPluginDir(), "ApplicationPlugin.xml"));
	}
}
