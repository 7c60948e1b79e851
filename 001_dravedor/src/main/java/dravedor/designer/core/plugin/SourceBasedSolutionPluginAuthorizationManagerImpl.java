/*
 * Decides whether a source-deployed solution plugin may be created, edited or recycled. It
 * combines the current layer, the designer's edit layer, the plugin definition and the presence of
 * the plugin's files. Recycling applies the same test as editing.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.DesignerContext;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

/**
 * 基于源码的方案插件权限管理，同SourceBasedSolutionAuthorizationManagerImpl：
 * 当前层为方案层或方案插件层时可为已有方案创建插件；编辑层为方案插件层、源码形式部署，
 * 且插件定义文件、GOT目录及源码目录都存在的插件可编辑、可回收
 */
public class SourceBasedSolutionPluginAuthorizationManagerImpl implements SolutionPluginAuthorizationManager {

	@Override
	public boolean canCreate(String solutionName) {
		String currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		// Unlike the extension rules, ext is not accepted here; only the app and plg layers allow
		// creating a plugin.
		if (!"app".equals(currentLayer) && !"plg".equals(currentLayer)) {
			return false;
		}
		// Creation also requires the target solution to be registered.
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(solutionName);
	}

	@Override
	public boolean canEdit(String solutionPluginName) {
		SolutionPluginDefinitionManager pluginManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		if (!pluginManager.solutionPluginExists(solutionPluginName)) {
			// An unknown plugin is reported as a WARN exception rather than false, and canRecycle
			// inherits this behaviour.
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在名称为%s的方案插件！", solutionPluginName));
		}
		// Editing requires the designer's edit layer to be plg; package-deployed plugins then fail
		// the next check.
		if (!"plg".equals(ObjectContainer.getInstance(DesignerContext.class).getEditLayer())) { // 状态异常
			return false;
		}
		SolutionPluginDefinition solutionPlugin = pluginManager.getSolutionPlugin(solutionPluginName);
		if (solutionPlugin.getDeploymentMode() != SolutionPluginDeploymentMode.Source) { // 部署方式异常
			return false;
		}
		// The definition file is looked up in the plugin's own registered directory, while the GOT
		// and source directories come from the locator.
		if (!new File(solutionPlugin.getSolutionPluginDir(), "ApplicationPlugin.xml").exists()) {
			return false;
		}
		SolutionPluginLocator locator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		if (!locator.getSolutionPluginGOTDir(solutionPlugin.getSolutionName(), solutionPluginName).exists()) {
			return false;
		}
		if (!locator.getSolutionPluginSourceDir(solutionPlugin.getSolutionName(), solutionPluginName).exists()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean canRecycle(String solutionPluginName) {
		return canEdit(solutionPluginName);
	}
}
