/*
 * Builds a plugin GOT id in three steps: it looks up the plugin's owning solution, locates the
 * plugin's Ids.xml under that solution, and puts the plugin name and a dot in front of the next
 * GOTIds sequence number.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.GOTIds;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

/**
 * 序号取自方案插件GOT目录中的Ids.xml（格式同层的Ids.xml）
 */
public class SolutionPluginGOTIdGeneratorImpl implements SolutionPluginGOTIdGenerator {

	@Override
	public String getId(String solutionPluginName, EntityType entityType) {
		// The owning solution name is needed because the locator addresses plugin directories by
		// both solution and plugin name.
		String solutionName = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugin(solutionPluginName).getSolutionName();
		File idsFile = new File(ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginGOTDir(solutionName, solutionPluginName), "Ids.xml");
		return solutionPluginName + "." + GOTIds.nextId(idsFile, entityType);
	}
}
