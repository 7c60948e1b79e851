/*
 * Creates and recycles source-deployed solution plugins. Creation checks permission through
 * SolutionPluginAuthorizationManager and makes sure the plg layer exists. It then rejects
 * duplicate names and existing directories, builds the directory tree and ApplicationPlugin.xml,
 * and registers the plugin with SolutionPluginDefinitionManager. Recycling checks permission,
 * deletes the plugin and source directories and re-resolves plugins. splitVersion turns version
 * strings into the three parts that the dependency objects take.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.GOTIds;
import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.SolutionDependency;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 方案插件工厂：在方案插件层中为方案创建源码形式部署的插件，回收（销毁）插件
 */
public class SolutionPluginFactoryImpl implements SolutionPluginFactory {

	private static Logger log = Logger.getLogger(SolutionPluginFactoryImpl.class);

	/**
	 * 创建插件目录plg/&lt;方案名称&gt;/&lt;插件名称&gt;（model/got、model/resource、binary/classes、
	 * binary/lib）、插件的got/Ids.xml、ApplicationPlugin.xml（版本1.0.0，依赖框架及所属方案）
	 * 及源码目录，再加入方案插件定义管理器。层链中还没有方案插件层时先构建方案插件层。
	 */
	@Override
	public void createSolutionPlugin(String solutionName, String solutionPluginName) {
		if (!ObjectContainer.getInstance(SolutionPluginAuthorizationManager.class).canCreate(solutionName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("当前层不允许为%s方案创建方案插件", solutionName));
		}
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// The layer is built on demand, so a plugin can be the first thing created in the plg
		// layer.
		if (!layerDefinationManager.layerExists("plg")) {
			layerDefinationManager.initSolutionPluginLayerDefination();
		}
		SolutionPluginDefinitionManager pluginManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		// Name uniqueness is checked against registered plugins; the directory check below also
		// catches folders on disk that are not registered.
		if (pluginManager.solutionPluginExists(solutionPluginName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中已经存在%s方案插件", solutionPluginName));
		}
		SolutionPluginLocator locator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		// The plugin root is taken as the parent of the model directory, so this relies on the
		// locator placing model directly under the plugin directory.
		File pluginDir = locator.getSolutionPluginModelDir(solutionName, solutionPluginName).getParentFile();
		if (pluginDir.exists()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("方案插件目录已经存在：%s", pluginDir.getAbsolutePath()));
		}
		log.info(String.format("为%s方案创建方案插件%s", solutionName, solutionPluginName));
		try {
			// The GOT directory is created with the same argument 0 that SolutionFactoryImpl
			// passes for a solution.
			GOTIds.createGOTDir(locator.getSolutionPluginGOTDir(solutionName, solutionPluginName), 0);
			locator.getSolutionPluginResourceDir(solutionName, solutionPluginName).mkdirs();
			locator.getSolutionPluginClassesDir(solutionName, solutionPluginName).mkdirs();
			locator.getSolutionPluginLibDir(solutionName, solutionPluginName).mkdirs();
			List<Dependency> dependencies = new ArrayList<Dependency>();
			// Two dependencies are recorded: the running framework version and the owning
			// solution's version, each split into three parts; for example, "2.1" becomes 2, 1 and
			// null.
			String[] version = splitVersion(FrameworkVersion.getInstance().getVersion());
			dependencies.add(new FrameworkDependency(version[0], version[1], version[2]));
			version = splitVersion(ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName).getSolutionVersion());
			dependencies.add(new SolutionDependency(solutionName, version[0], version[1], version[2]));
			// The plugin id is a random uppercase UUID; the name and label are both the plugin
			// name, and the version starts at 1.0.0.
			ObjectContainer.getInstance(SolutionPluginDefiner.class).defineSolutionPlugin(solutionName,
					UUID.randomUUID().toString().toUpperCase(), solutionPluginName, "1.0.0", solutionPluginName, dependencies, pluginDir);
		} catch (RuntimeException e) {
			// On a runtime failure the half-built plugin directory is removed before rethrowing,
			// so a retry does not trip the directory-exists check.
			FileUtils.deleteQuietly(pluginDir);
			throw e;
		}
		// The source directory is created only after the definition has succeeded, outside the
		// rollback block.
		locator.getSolutionPluginSourceDir(solutionName, solutionPluginName).mkdirs();
		// Registration comes last, so a failed creation leaves nothing registered.
		pluginManager.resolveSolutionPlugin(pluginDir);
	}

	/**
	 * 删除插件目录及插件的源码工程目录，再重新解析方案插件
	 */
	@Override
	public void recycleSolutionPlugin(String solutionPluginName) {
		if (!ObjectContainer.getInstance(SolutionPluginAuthorizationManager.class).canRecycle(solutionPluginName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s方案插件不允许回收", solutionPluginName));
		}
		SolutionPluginDefinitionManager pluginManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		// The definition is read before deletion because its directory and solution name are
		// needed to find what to delete.
		SolutionPluginDefinition solutionPlugin = pluginManager.getSolutionPlugin(solutionPluginName);
		log.info(String.format("回收方案插件%s", solutionPluginName));
		File sourceRootDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginSourceRootDir(solutionPlugin.getSolutionName(), solutionPluginName);
		try {
			FileUtils.deleteDirectory(new File(solutionPlugin.getSolutionPluginDir()));
			// The source root is optional and is deleted only when present; an IOException from
			// either delete is wrapped in ERPException, and anything already removed stays
			// removed.
			if (sourceRootDir.exists()) {
				FileUtils.deleteDirectory(sourceRootDir);
			}
		} catch (IOException e) {
			throw new ERPException(String.format("回收方案插件%s出现错误", solutionPluginName), e);
		}
		// Plugins are resolved again only after the directories are deleted, so resolution runs
		// against what remains on disk.
		pluginManager.resolveSolutionPlugins();
	}

	/**
	 * 版本号拆为主版本、次版本及修订号，缺少的部分为null
	 */
	private static String[] splitVersion(String version) {
		String[] parts = new String[3];
		if (version != null) {
			// The dot is escaped because split takes a regular expression.
			String[] items = version.split("\\.");
			for (int i = 0; i < items.length && i < 3; i++) {
				parts[i] = items[i];
			}
		}
		return parts;
	}
}
