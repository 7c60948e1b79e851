/*
 * Populates the ObjectContainer registry for the designer tooling. It points the g3.dir system
 * property at the plugin base path, runs the framework's own registration, and then binds
 * interfaces to implementations in groups for the GOT model, layer engine, layers, solutions,
 * solution plugins and extensions, with the IDE project manager bound last to
 * EclipseProjectManagerImpl. Code elsewhere finds these objects only through
 * ObjectContainer.getInstance, so registerObjects has to run before lookups such as
 * ApplicationSerializerImpl's request for SolutionSerializer.
 */
package dravedor.gdt.core;

import dravedor.designer.core.LayerAuthorizationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.designer.core.LayerDefinerV1Impl;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.core.LayerFactoryImpl;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayerLevelManagerImpl;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.core.LayeredEntityManagerImpl;
import dravedor.designer.core.SourceBasedLayerAuthorizationManagerImpl;
import dravedor.designer.core.extension.SolutionExtensionAuthorizationManager;
import dravedor.designer.core.extension.SolutionExtensionDefiner;
import dravedor.designer.core.extension.SolutionExtensionDefinerV1Impl;
import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.extension.SolutionExtensionFactoryImpl;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGenerator;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGeneratorImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionSerializer;
import dravedor.erp.framework.core.extension.SolutionExtensionSerializerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionSourcePacker;
import dravedor.designer.core.extension.SolutionExtensionSourcePackerImpl;
import dravedor.designer.core.extension.SourceBasedSolutionExtensionAuthorizationManagerImpl;
import dravedor.designer.core.plugin.SolutionPluginAuthorizationManager;
import dravedor.designer.core.plugin.SolutionPluginDefiner;
import dravedor.designer.core.plugin.SolutionPluginDefinerImpl;
import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.core.plugin.SolutionPluginFactoryImpl;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGenerator;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGeneratorImpl;
import dravedor.designer.core.plugin.SolutionPluginSerializer;
import dravedor.designer.core.plugin.SolutionPluginSerializerImpl;
import dravedor.designer.core.plugin.SolutionPluginSourcePacker;
import dravedor.designer.core.plugin.SolutionPluginSourcePackerImpl;
import dravedor.designer.core.plugin.SourceBasedSolutionPluginAuthorizationManagerImpl;
import dravedor.designer.core.solution.SolutionAuthorizationManager;
import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.designer.core.solution.SolutionDefinerV1Impl;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.designer.core.solution.SolutionFactoryImpl;
import dravedor.designer.core.solution.SolutionGOTIdGenerator;
import dravedor.designer.core.solution.SolutionGOTIdGeneratorImpl;
import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.designer.core.solution.SolutionSerializerImpl;
import dravedor.designer.core.solution.SolutionSourcePacker;
import dravedor.designer.core.solution.SolutionSourcePackerImpl;
import dravedor.designer.core.solution.SourceBasedSolutionAuthorizationManagerImpl;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.SolutionService;
import dravedor.designer.services.impl.LayerServiceImpl;
import dravedor.designer.services.impl.SolutionServiceImpl;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManagerForSolutionsImpl;
import dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl;

import info.dravedor.util.PluginUtil;

public final class GDTManager {
	
	/**
	 * Each call builds and registers a fresh set of instances.
	 */
	public static void registerObjects() {
		// g3.dir is set to the plugin base path before anything is registered, so it is already
		// present while FrameworkManager.registerObjects and the constructors below run.
		System.setProperty("g3.dir", PluginUtil.getBasePath().getAbsolutePath());
		// The framework registers its own objects first, and every binding in this method comes
		// after it.
		FrameworkManager.registerObjects();
		// The environment is rooted at the same plugin base path as g3.dir and is bound only after
		// the framework's registration.
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(PluginUtil.getBasePath()));
		
		// GOT lookups go through the layered locator; the layered GOT entity manager bound next is
		// the solutions variant, and the layer engine group binds it again with a new instance.
		ObjectContainer.registerInstance(
				GOTLocator.class, new LayeredGOTLocatorImpl());
		ObjectContainer.registerInstance(
				LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
		
		/*层次引擎*/
		ObjectContainer.registerInstance(
				LayerLevelManager.class, new LayerLevelManagerImpl());
		ObjectContainer.registerInstance(LayeredEntityManager.class, new LayeredEntityManagerImpl());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
	
		/*层次*/
		ObjectContainer.registerInstance(LayerDefiner.class, new LayerDefinerV1Impl());
		ObjectContainer.registerInstance(LayerAuthorizationManager.class, new SourceBasedLayerAuthorizationManagerImpl());
		ObjectContainer.registerInstance(LayerFactory.class, new LayerFactoryImpl());
		ObjectContainer.registerInstance(LayerService.class, new LayerServiceImpl());
		
		/*方案*/
		ObjectContainer.registerInstance(SolutionGOTIdGenerator.class, new SolutionGOTIdGeneratorImpl());
		ObjectContainer.registerInstance(SolutionDefiner.class, new SolutionDefinerV1Impl());
		// This serializer is what ApplicationSerializerImpl fetches to write appId.app into the
		// temp directory before the gpk is assembled.
		ObjectContainer.registerInstance(SolutionSerializer.class, new SolutionSerializerImpl());
		ObjectContainer.registerInstance(SolutionSourcePacker.class, new SolutionSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionFactory.class, new SolutionFactoryImpl());
		ObjectContainer.registerInstance(SolutionAuthorizationManager.class, new SourceBasedSolutionAuthorizationManagerImpl());
		// Layers and solutions each get a service binding, while the plugin and extension groups
		// below register no service.
		ObjectContainer.registerInstance(SolutionService.class, new SolutionServiceImpl());
		
		/*附加方案*/
		ObjectContainer.registerInstance(SolutionPluginGOTIdGenerator.class, new SolutionPluginGOTIdGeneratorImpl());
		// Plugin bindings follow the solution group's pattern of id generator, definer,
		// serializer, source packer, factory and authorization manager.
		ObjectContainer.registerInstance(SolutionPluginDefiner.class, new SolutionPluginDefinerImpl());
		ObjectContainer.registerInstance(SolutionPluginSerializer.class, new SolutionPluginSerializerImpl());
		ObjectContainer.registerInstance(SolutionPluginSourcePacker.class, new SolutionPluginSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionPluginFactory.class, new SolutionPluginFactoryImpl());
		ObjectContainer.registerInstance(SolutionPluginAuthorizationManager.class, new SourceBasedSolutionPluginAuthorizationManagerImpl());
		
		/*附加方案的扩展*/
		ObjectContainer.registerInstance(SolutionExtensionGOTIdGenerator.class, new SolutionExtensionGOTIdGeneratorImpl());
		ObjectContainer.registerInstance(SolutionExtensionDefiner.class, new SolutionExtensionDefinerV1Impl());
		// The extension serializer's interface and implementation both come from the framework
		// package, while the extension source packer's implementation comes from the designer
		// package.
		ObjectContainer.registerInstance(SolutionExtensionSerializer.class, new SolutionExtensionSerializerImpl());
		ObjectContainer.registerInstance(SolutionExtensionSourcePacker.class, new SolutionExtensionSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionExtensionFactory.class, new SolutionExtensionFactoryImpl());
		ObjectContainer.registerInstance(SolutionExtensionAuthorizationManager.class, new SourceBasedSolutionExtensionAuthorizationManagerImpl());
		
		
		/*IDE项目管理*/
		ObjectContainer.registerInstance(IDEProjectManager.class, new EclipseProjectManagerImpl());
	}
}
