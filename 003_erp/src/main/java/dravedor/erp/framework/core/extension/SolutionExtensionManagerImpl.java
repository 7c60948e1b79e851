/*
 * Keeps the live extension objects of installed solutions, keyed by solution name, and drives
 * their lifecycle. The map is filled lazily on the first registerObjects or initialize call from
 * the definitions held by SolutionExtensionDefinitionManager. Each extension class is loaded
 * through the per-solution loader of the "ext" layer and instantiated reflectively.
 * registerObjects and initialize walk the whole map, while initializeSolutionExtension does both
 * steps for one name and loads it on demand through SolutionExtensionLoader. Destruction runs the
 * extension's destroy hook, drops it from the map, then unloads it and removes its definition;
 * reloading is allowed only for source-deployed extensions.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SolutionExtensionManagerImpl implements SolutionExtensionManager {
	private static Logger log = Logger.getLogger(SolutionExtensionManagerImpl.class);
	/**
	 * Null until loadSolutionExtensions runs. It is a HashMap, so the order in which extensions
	 * are registered, initialized or destroyed is not defined.
	 */
	private Map<String, SolutionExtension> solutionExtensions;

	public SolutionExtensionManagerImpl() {

	}

	@Override
	public void registerObjects() {
		// registerObjects and initialize share this lazy load, so whichever runs first builds the
		// map and the other reuses it.
		if (solutionExtensions == null) {
			loadSolutionExtensions();
		}

		Iterator<Map.Entry<String, SolutionExtension>> iterator = solutionExtensions.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, SolutionExtension> entry = iterator.next();
			SolutionExtension solutionExtension = entry.getValue();
			log.info(String.format("注册%s方案扩展中的托管对象", entry.getKey()));
			solutionExtension.registerObjects();
		}
	}

	@Override
	public void initialize() {
		if (solutionExtensions == null) {
			loadSolutionExtensions();
		}

		Iterator<Map.Entry<String, SolutionExtension>> iterator = solutionExtensions.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, SolutionExtension> entry = iterator.next();
			SolutionExtension solutionExtension = entry.getValue();
			log.info(String.format("初始化%s方案扩展", entry.getKey()));
			solutionExtension.initialize();
		}
	}

	@Override
	public void initializeSolutionExtension(String solutionName) {
		// Reads the map directly, so registerObjects or initialize must have run first to create
		// it.
		SolutionExtension solutionExtension = solutionExtensions.get(solutionName);
		if (solutionExtension == null) {
			solutionExtension = ObjectContainer.getInstance(SolutionExtensionLoader.class)
					.loadSolutionExtension(solutionName);
			solutionExtensions.put(solutionName, solutionExtension);
		}
		// Objects are registered before initialize is called, the same order the two whole-map
		// methods use.
		log.info(String.format("注册%s方案扩展中的托管对象", solutionName));
		solutionExtension.registerObjects();

		log.info(String.format("初始化%s方案扩展", solutionName));
		solutionExtension.initialize();

	}

	@Override
	public void destroy() {
		// The values are copied first because destroySolutionExtension removes each entry from the
		// map, and removing while iterating the live values view would fail.
		SolutionExtension[] solutionExtensionsArray = solutionExtensions.values()
				.toArray(new SolutionExtension[solutionExtensions.size()]);
		for (SolutionExtension solutionExtension : solutionExtensionsArray) {
			SolutionExtensionDefinition solutionExtensionDefinition = solutionExtension
					.getSolutionExtensionDefinition();
			destroySolutionExtension(solutionExtensionDefinition.getSolutionDefinition().getSolutionName());
		}
	}

	@Override
	public void destroySolutionExtension(String solutionName) {
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);
		// Names unknown to the definition manager are ignored, so nothing is destroyed, removed or
		// unloaded for them.
		if (!solutionExtensionDefinitionManager.solutionExtensionExists(solutionName)) {
			return;
		}

		// A failing destroy hook is only logged; the finally still drops the map entry, so
		// unloading and definition removal go ahead.
		try {
			SolutionExtension solutionExtensionInstance = solutionExtensions.get(solutionName);
			if (solutionExtensionInstance != null) {
				solutionExtensionInstance.destroy();
			}

		} catch (Exception e) {
			log.warn(String.format("方案扩展%s销毁事件执行异常", solutionName), e);
		} finally {
			solutionExtensions.remove(solutionName);
		}
		// The instance leaves the map before its loader unloads it, and the definition is dropped
		// last.
		SolutionExtensionLoader solutionExtensionLoader = ObjectContainer.getInstance(SolutionExtensionLoader.class);

		solutionExtensionLoader.unloadSolutionExtension(solutionName);

		solutionExtensionDefinitionManager.removeSolutionExtension(solutionName);

		try {
			// Requests a collection after the extension has been unloaded, then blocks the caller
			// for two seconds; an interrupt ends the pause early and is swallowed.
			System.gc();
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			;
		}
	}

	@Override
	public void reloadSolutionExtension(String solutionName) {
		SolutionExtensionDefinitionManager definitionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);
		// Only extensions known to the definition manager and deployed as a source directory can
		// be reloaded; anything else raises a WARN ERPException.
		if (!definitionManager.solutionExtensionExists(solutionName)) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("重新加载方案扩展错误：方案扩展%s不存在", solutionName));
		}
		SolutionExtensionDefinition solutionExtensionDefinition = definitionManager.getSolutionExtension(solutionName);
		if (solutionExtensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("重新加载方案扩展错误：方案%s扩展非源码形式部署", solutionName));
		}

		ObjectContainer.getInstance(SolutionExtensionLoader.class).reloadSolutionExtensionModel(solutionName);

	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	private void loadSolutionExtensions() {
		// Replaces any existing map. Entries are keyed by solution name, so a later definition
		// with the same name overwrites an earlier one.
		solutionExtensions = new HashMap<String, SolutionExtension>();

		List<SolutionExtensionDefinition> solutionExtensionDefinitions = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();

		for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensionDefinitions) {
			String solutionName = solutionExtensionDefinition.getSolutionDefinition().getSolutionName();

			SolutionExtension solutionExtension;
			try {
				// Each solution has its own application class loader inside the "ext" layer, so
				// the extension class is resolved against that solution's classes.
				LayerAppClassLoader solutionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
						.getLayerClassLoader("ext").getAppClassLoader(solutionName);
				Class<SolutionExtension> solutionExtensionClass = (Class<SolutionExtension>) solutionClassLoader
						.loadClass(solutionExtensionDefinition.getSolutionExtensionClass());
				solutionExtension = solutionExtensionClass.newInstance();

				// The extension receives its Solution and definition before it is stored, so later
				// lifecycle calls can use them.
				Solution solution = ObjectContainer.getInstance(SolutionManager.class).getSolution(solutionName);
				solutionExtension.setSolution(solution);
				solutionExtension.setSolutionExtensionDefinition(solutionExtensionDefinition);
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				throw new ERPException("根据解析的方案加载实际的方案实现类时出现错误", e);
			}

			solutionExtensions.put(solutionName, solutionExtension);

		}
	}

}
