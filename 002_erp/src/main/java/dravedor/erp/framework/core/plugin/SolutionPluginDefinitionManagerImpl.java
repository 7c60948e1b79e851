/*
 * Caches the plugin definitions in a list that is filled lazily: each lookup resolves from the
 * plugins root on first use and then scans the list linearly. The root comes from
 * SolutionPluginLocator and parsing from SolutionPluginResolver, both fetched from ObjectContainer
 * on each resolve. Every public method synchronizes on this instance, so a reload can't interleave
 * with a lookup or an edit.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the plugin definitions of the plg layer in memory. Unlike the solution manager,
 * resolveSolutionPlugins may run again: LayerDefinationManager.resolveLayers and the plugin pack
 * action call it to reload the definitions from disk.
 */
public class SolutionPluginDefinitionManagerImpl implements SolutionPluginDefinitionManager {
	private static Logger log = Logger.getLogger(SolutionPluginDefinitionManagerImpl.class);

	/**
	 * Null until the first resolve.
	 */
	private List<SolutionPluginDefinition> solutionPlugins;

	@Override
	public synchronized SolutionPluginDefinition getSolutionPlugin(String solutionPluginName) {
		// Nested resolve calls take the lock this thread already holds, which Java monitors allow.
		if (solutionPlugins == null) {
			resolveSolutionPlugins();
		}
		for (SolutionPluginDefinition solutionPlugin : solutionPlugins) {
			// Names are compared with equals and the first match wins. A missing name throws
			// rather than returning null, so call solutionPluginExists to test first.
			if (solutionPlugin.getName().equals(solutionPluginName)) {
				return solutionPlugin;
			}
		}
		throw new ERPException(ERPExceptionType.WARN, String.format("在系统中找不到名称为%s的方案插件！", solutionPluginName));
	}

	/**
	 * Returns a new list of the plugins of one solution, empty when it has none.
	 */
	@Override
	public synchronized List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		if (solutionPlugins == null) {
			resolveSolutionPlugins();
		}
		List<SolutionPluginDefinition> pluginsOfSolution = new ArrayList<SolutionPluginDefinition>();
		for (SolutionPluginDefinition solutionPlugin : solutionPlugins) {
			// Definitions built by SolutionPluginResolverImpl have a non-blank solution name, so
			// this equals call has a non-null receiver.
			if (solutionPlugin.getSolutionName().equals(solutionName)) {
				pluginsOfSolution.add(solutionPlugin);
			}
		}
		return pluginsOfSolution;
	}

	@Override
	public synchronized boolean solutionPluginExists(String solutionPluginName) {
		if (solutionPlugins == null) {
			resolveSolutionPlugins();
		}
		for (SolutionPluginDefinition solutionPlugin : solutionPlugins) {
			if (solutionPlugin.getName().equals(solutionPluginName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized void resolveSolutionPlugins() {
		File solutionPluginsRoot = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginsRoot();
		log.info("解析方案插件集合");
		// A missing root or a root that is not a directory gives an empty list rather than an
		// error, so lookups then find nothing.
		if (solutionPluginsRoot.isDirectory()) {
			try {
				// The list is replaced whole, so any definition added through
				// resolveSolutionPlugin since the last resolve is dropped.
				solutionPlugins = ObjectContainer.getInstance(SolutionPluginResolver.class)
						.resolveSolutionPlugins(solutionPluginsRoot.getAbsolutePath());
			} catch (IOException e) {
				throw new ERPException("解析方案插件时出现错误！", e);
			}
		} else {
			log.info("尝试解析方案插件，但系统中并不包含任何方案插件");
			solutionPlugins = new ArrayList<SolutionPluginDefinition>();
		}
	}

	@Override
	public synchronized SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginPath) {
		try {
			SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginResolver.class)
					.resolveSolutionPlugin(solutionPluginPath);
			// solutionPluginExists resolves the list first if needed, so the add below always has
			// a list. A name already present aborts before anything is added.
			if (solutionPluginExists(solutionPlugin.getName())) {
				throw new ERPException(String.format("方案插件：%s在系统中已经存在，终止操作！", solutionPlugin.getName()));
			}
			// The new definition is kept only in memory until the next full resolve replaces the
			// list.
			solutionPlugins.add(solutionPlugin);
			return solutionPlugin;
		} catch (IOException e) {
			throw new ERPException(String.format("解析方案插件包异常：%s", solutionPluginPath.getAbsolutePath()), e);
		}
	}

	/**
	 * Removes every plugin definition of the solution from memory.
	 */
	@Override
	public synchronized void removeSolutionPlugins(String solutionName) {
		// Before the first resolve there is nothing to remove, and nothing is resolved just to
		// remove it.
		if (solutionPlugins == null) {
			return;
		}
		// Removing through the iterator avoids ConcurrentModificationException while traversing.
		for (Iterator<SolutionPluginDefinition> iterator = solutionPlugins.iterator(); iterator.hasNext();) {
			if (iterator.next().getSolutionName().equals(solutionName)) {
				iterator.remove();
			}
		}
	}
}
