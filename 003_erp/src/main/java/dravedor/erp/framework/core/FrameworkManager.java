/*
 * Fills ObjectContainer with the framework's core services at startup: configuration, environment,
 * class loading, caching, events, the layer, solution, plugin and solution-extension services,
 * data areas and the task factory. Registration order matters because later steps fetch earlier
 * instances back, as the two data-area listeners are added to the DataAreaListenerManager just
 * registered. The last step reads extension files from the class path. Each class listed there
 * either joins the data-area or server listener managers or replaces a registered service. init
 * and destroy do nothing, so all the work happens in registerObjects.
 */
package dravedor.erp.framework.core;

import dravedor.designer.core.LayerDefinerV2Impl;
import dravedor.erp.framework.cache.GlobalCacheManager;
import dravedor.erp.framework.cache.GlobalCacheManagerMemoryImpl;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.configuration.ConfigurationWriterImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionAggregator;
import dravedor.erp.framework.core.extension.SolutionExtensionAggregatorImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManagerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionDeployer;
import dravedor.erp.framework.core.extension.SolutionExtensionDeployerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionLoader;
import dravedor.erp.framework.core.extension.SolutionExtensionLoaderImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionLocatorImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionManagerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.extension.SolutionExtensionResolverImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManagerImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginLocatorImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginResolverImpl;
import dravedor.erp.framework.core.solution.SolutionAggregator;
import dravedor.erp.framework.core.solution.SolutionAggregatorImpl;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionEntityCombinerImpl;
import dravedor.erp.framework.core.solution.SolutionLoader;
import dravedor.erp.framework.core.solution.SolutionLoaderImpl;
import dravedor.erp.framework.core.solution.SolutionLocalRegistryImpl;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionLocatorImpl;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.core.solution.SolutionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionRegistry;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.core.solution.SolutionResolverImpl;
import dravedor.erp.framework.data.DataAreaFactory;
import dravedor.erp.framework.data.DataAreaFactoryImpl;
import dravedor.erp.framework.data.DataAreaListener;
import dravedor.erp.framework.data.DataAreaListenerForBasicConfigImpl;
import dravedor.erp.framework.data.DataAreaListenerForManagedTypesImpl;
import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.data.DataAreaListenerManagerImpl;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaManagerImpl;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationEventManagerImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.services.DataAreaService;
import dravedor.erp.framework.services.DataAreaServiceImpl;
import dravedor.erp.framework.task.TaskFactory;
import dravedor.erp.framework.task.TaskFactoryImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FrameworkManager {
	private static Logger log = Logger.getLogger(FrameworkManager.class);

	/**
	 * 注册返回该Manager实现的所有对象。注册此Manager之外可以被依赖的对象。
	 */
	public static void registerObjects() {
		// ConfigurationFactory
		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactoryImpl());
		// ConfigurationWriter
		ObjectContainer.registerInstance(ConfigurationWriter.class, new ConfigurationWriterImpl());
		// DravedorEnvironment接口对象
		ObjectContainer.registerInstance(DravedorEnvironment.class,
				new MultiDataAreaDravedorServerEnvironmentImpl());
		// ClassLoaderManager对象
		ObjectContainer.registerInstance(ClassLoaderManager.class, new ClassLoaderManagerImpl());
		// An extension entry for GlobalCacheManager, as for any interface registered here,
		// replaces this instance when registerExtensionObjects runs.
		ObjectContainer.registerInstance(GlobalCacheManager.class, new GlobalCacheManagerMemoryImpl());
		ObjectContainer.registerInstance(ApplicationEventManager.class, new ApplicationEventManagerImpl());
		// DravedorBinaryLoader
		ObjectContainer.registerInstance(DravedorBinaryLoader.class,
				new LayeredDravedorLibraryLoaderForSolutionsImpl());
		// LayerLocator
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocatorImpl());

		// LayerDefinerV2Impl is the one implementation taken from the designer package rather than
		// the framework packages.
		ObjectContainer.registerInstance(LayerDefiner.class, new LayerDefinerV2Impl());

		// LayerResolver
		ObjectContainer.registerInstance(LayerResolver.class, new LayerResolverImpl());
		// LayerDefinitionManager
		ObjectContainer.registerInstance(LayerDefinationManager.class,
				new LayerDefinationManagerImpl());
		// LayerAggregator
		ObjectContainer.registerInstance(LayerAggregator.class, new LayerAggregatorImpl());
		// LayerSerializer
		ObjectContainer.registerInstance(LayerSerializer.class, new LayerSerializerImpl());
		// LayerSourcePacker
		ObjectContainer.registerInstance(LayerSourcePacker.class, new LayerSourcePackerImpl());
		// LayerValidator
		ObjectContainer.registerInstance(LayerValidator.class, new LayerValidatorImpl());
		// SolutionResolver
		ObjectContainer.registerInstance(SolutionResolver.class, new SolutionResolverImpl());
		// SolutionAggregator
		ObjectContainer.registerInstance(SolutionAggregator.class, new SolutionAggregatorImpl());
		// SolutionLocator
		ObjectContainer.registerInstance(SolutionLocator.class, new SolutionLocatorImpl());
		// SolutionLoader
		ObjectContainer.registerInstance(SolutionLoader.class, new SolutionLoaderImpl());
		// SolutionDefinitionManager
		ObjectContainer.registerInstance(SolutionDefinitionManager.class,
				new SolutionDefinitionManagerImpl());
		// SolutionPluginResolver, SolutionPluginLocator, SolutionPluginDefinitionManager
		ObjectContainer.registerInstance(SolutionPluginResolver.class, new SolutionPluginResolverImpl());
		ObjectContainer.registerInstance(SolutionPluginLocator.class, new SolutionPluginLocatorImpl());
		ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class, new SolutionPluginDefinitionManagerImpl());
		// SolutionEntityCombiner
		ObjectContainer.registerInstance(SolutionEntityCombiner.class, new SolutionEntityCombinerImpl());
		// SolutionManager
		ObjectContainer.registerInstance(SolutionManager.class, new SolutionManagerImpl());
		// SolutionRegistry
		ObjectContainer.registerInstance(SolutionRegistry.class, new SolutionLocalRegistryImpl());

		// SolutionExtensionResolver
		ObjectContainer.registerInstance(SolutionExtensionResolver.class,
				new SolutionExtensionResolverImpl());
		// SolutionExtensionAggregator
		ObjectContainer.registerInstance(SolutionExtensionAggregator.class,
				new SolutionExtensionAggregatorImpl());
		// SolutionExtensionLocator
		ObjectContainer.registerInstance(SolutionExtensionLocator.class,
				new SolutionExtensionLocatorImpl());
		// SolutionExtensionLoader
		ObjectContainer.registerInstance(SolutionExtensionLoader.class,
				new SolutionExtensionLoaderImpl());
		// SolutionExtensionDeployer
		ObjectContainer.registerInstance(SolutionExtensionDeployer.class, new SolutionExtensionDeployerImpl());
		// SolutionExtensionDefinitionManager
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class,
				new SolutionExtensionDefinitionManagerImpl());
		// SolutionExtensionManager
		ObjectContainer.registerInstance(SolutionExtensionManager.class,
				new SolutionExtensionManagerImpl());

		// DataAreaManager
		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());

		// DataAreaFactory
		ObjectContainer.registerInstance(DataAreaFactory.class, new DataAreaFactoryImpl());

		// DataAreaService
		ObjectContainer.registerInstance(DataAreaService.class, new DataAreaServiceImpl());

		// DataAreaListenerManager
		ObjectContainer.registerInstance(DataAreaListenerManager.class,
				new DataAreaListenerManagerImpl());
		// DataAreaListeners
		ObjectContainer.getInstance(DataAreaListenerManager.class)
				.addListener(new DataAreaListenerForManagedTypesImpl());
		// Both built-in listeners go into the manager registered just above. If an extension later
		// re-registers DataAreaListenerManager, that manager is replaced and these two listeners
		// stay with the old one.
		ObjectContainer.getInstance(DataAreaListenerManager.class)
				.addListener(new DataAreaListenerForBasicConfigImpl());

		// ServerListenerManager：扩展中的ServerListener随后加入其中
		ObjectContainer.registerInstance(ServerListenerManager.class, new ServerListenerManagerImpl());

		// TaskFactory
		ObjectContainer.registerInstance(TaskFactory.class, new TaskFactoryImpl());

		// Extension注册
		registerExtensionObjects();

	}

	/**
	 * Reads every META-INF/dravedor/dravedor.erp.framework.core.ObjectContainer resource visible to
	 * this class loader. Each line is "Iface1,Iface2=ImplClass". It runs after all built-in
	 * registrations, so an interface registered above is registered again with the extension
	 * instance.
	 */
	@SuppressWarnings("unchecked")
	private static void registerExtensionObjects() {
		// 使用Class自身的ClassLoader来加载扩展
		ClassLoader classLoader = FrameworkManager.class.getClassLoader();

		// 扩展ObjectContainer中注册的对象
		Map<String, String> objectMap = getExtension(ObjectContainer.class, classLoader);
		// Entries come in the order their keys were first read, because getExtension returns a
		// LinkedHashMap; a later line with the same key overwrote the value but kept the earlier
		// position.
		for (Iterator<Map.Entry<String, String>> iterator = objectMap.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();

			try {
				// One instance is created per entry and shared by every interface in its key, so
				// "A,B=Impl" registers the same object for A and B; two entries naming the same
				// class get two separate instances.
				Class<?> instanceClass = classLoader.loadClass(entry.getValue());
				// Class.newInstance needs an accessible no-argument constructor; anything the
				// constructor itself throws passes to the caller rather than to the catch blocks
				// below.
				Object instance = instanceClass.newInstance();

				String[] interfaces = entry.getKey().split(",");

				for (String interfaceName : interfaces) {
					// Blank pieces are skipped, such as the middle one in "A, ,B=Impl" or the
					// empty key left by "=Impl".
					if (StringUtils.isNotBlank(interfaceName)) {
						// Names load one at a time, so if the second name fails to load, the first
						// has already been handled and stays registered.
						Class<?> interfaceClass = classLoader.loadClass(interfaceName.trim());

						// Identity comparison: only the exact listener interfaces take these
						// branches, and a subinterface of DataAreaListener falls through to plain
						// registration.
						if (interfaceClass == DataAreaListener.class) {
							if (instance instanceof DataAreaListener) {
								ObjectContainer.getInstance(DataAreaListenerManager.class)
										.addListener((DataAreaListener) instance);
							} else {
								log.warn(String.format("无效的DataAreaListener实现：%s",
										instanceClass.getName()));

							}
						} else if (interfaceClass == ServerListener.class) {
							if (instance instanceof ServerListener) {
								ObjectContainer.getInstance(ServerListenerManager.class)
										.addListener((ServerListener) instance);
							} else {
								log.warn(String.format("无效的ServerListener实现：%s",
										instanceClass.getName()));
							}
						} else {
							// Any other interface is registered without checking that the instance
							// implements it.
							ObjectContainer.registerInstance(interfaceClass, instance);
						}
					}
				}
			} catch (ClassNotFoundException e) {
				// Each failure skips only the rest of the current entry; the loop goes on with the
				// next one.
				log.warn("ObjectContainer扩展对象注册错误，接口类或实现类不存在", e);
			} catch (InstantiationException e) {
				log.warn("ObjectContainer扩展对象注册错误，实现类实例化异常", e);
			} catch (IllegalAccessException e) {
				log.warn("ObjectContainer扩展对象注册错误，实现类实例化异常", e);
			}
		}
	}

	private static Map<String, String> getExtension(Class<?> interfaceClass, ClassLoader classLoader) {
		// Keys keep the order in which they were first seen across all resource files, and a
		// repeated key takes the value of the last line read.
		Map<String, String> extensions = new LinkedHashMap<String, String>();

		try {
			// getResources returns every match on the class path, so each jar can ship its own
			// file under the same name.
			Enumeration<URL> resources = classLoader
					.getResources(String.format("META-INF/dravedor/%s", interfaceClass.getName()));
			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();

				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(url.openStream(), "UTF-8"))) {
					String line = null;
					while ((line = reader.readLine()) != null) {
						// A line counts only if it is not blank, does not start with # after
						// trimming, and contains =; for example "# a=b" and "plain text" are both
						// skipped.
						if (!StringUtils.isBlank(line) && !line.trim().startsWith("#")
								&& line.contains("=")) {
							// Only the first two pieces are used: "A=B=C" maps A to B. "A=" yields
							// a single piece, so array[1] throws and the catch below drops the
							// rest of that file, keeping the lines already read.
							String[] array = line.split("=");
							extensions.put(array[0].trim(), array[1].trim());
						}
					}
				} catch (Exception e) {
					log.warn(String.format("服务接口扩展解析错误：%s", url.toString()), e);
				}
			}

			return extensions;
		} catch (IOException e) {
			// Only a failure of getResources itself aborts startup with ERPException; errors
			// inside a single file are only logged above.
			throw new ERPException(String.format("加载服务接口%s扩展错误", interfaceClass.getName()), e);
		}
	}

	/**
	 * Both this and destroy are empty; this manager does all its work in registerObjects.
	 */
	public static void init() {

	}

	public static void destroy() {

	}

}
