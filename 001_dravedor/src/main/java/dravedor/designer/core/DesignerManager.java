/*
 * Startup wiring for the designer server: registerObjects binds each designer service interface to
 * a freshly created implementation in ObjectContainer, group by group, after the framework's own
 * registrations. The last binding is a Database for the development data area, built from two XML
 * config files under the container directory. LayerFactoryImpl,
 * SourceBasedLayerAuthorizationManagerImpl and SolutionExtensionFactoryImpl obtain their
 * collaborators through ObjectContainer.getInstance, so they depend on the bindings made here and
 * registerObjects has to run before they are used.
 */
package dravedor.designer.core;

import dravedor.designer.core.extension.SolutionExtensionAuthorizationManager;
import dravedor.designer.core.extension.SolutionExtensionDefiner;
import dravedor.designer.core.extension.SolutionExtensionDefinerV1Impl;
import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.extension.SolutionExtensionFactoryImpl;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGenerator;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGeneratorImpl;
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
import dravedor.designer.got.EntityManager;
import dravedor.designer.got.EntityManagerImpl;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.GOTManagerImpl;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.SolutionService;
import dravedor.designer.services.impl.LayerServiceImpl;
import dravedor.designer.services.impl.SolutionServiceImpl;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionSerializer;
import dravedor.erp.framework.core.extension.SolutionExtensionSerializerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionSourcePacker;
import dravedor.erp.framework.util.FileUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.io.File;

import org.dom4j.Element;

/**
 * 注册设计器服务端的对象：框架对象、设计器环境、GOT模型及实体管理、层、方案、方案插件、扩展的工具及服务，
 * 以及开发账套的数据库
 */
public class DesignerManager {

	/**
	 * Each call creates a new set of instances for every binding below.
	 */
	public static void registerObjects() {
		// createDatabase at the end reads the environment object from the container, so that
		// object has to be registered by the time the last line runs.
		FrameworkManager.registerObjects();

		/*设计器环境*/
		DynamicDesignerContext designerContext = new DynamicDesignerContext();
		// One DynamicDesignerContext instance is bound under both interfaces, so a switch made
		// through DesignerContextSwitcher acts on the same object that DesignerContext callers
		// read.
		ObjectContainer.registerInstance(DesignerContext.class, designerContext);
		ObjectContainer.registerInstance(DesignerContextSwitcher.class, designerContext);

		/*GOT模型及实体*/
		ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());
		// GOTEntityManagerImpl is package-private, so code outside this package can reach it only
		// through this GOTEntityManager binding.
		ObjectContainer.registerInstance(GOTEntityManager.class, new GOTEntityManagerImpl());
		ObjectContainer.registerInstance(EntityManager.class, new EntityManagerImpl());
		ObjectContainer.registerInstance(GOTEntityAuthorizationManager.class, new GOTEntityAuthorizationManagerForSolutionsImpl());
		ObjectContainer.registerInstance(GOTEntityLocator.class, new GOTEntityLocatorImpl());
		// The general GOTIdGenerator gets the layered implementation; solutions, plugins and
		// extensions bind their own id generator interfaces further down.
		ObjectContainer.registerInstance(GOTIdGenerator.class, new GOTLayeredIdGeneratorImpl());

		/*层次*/
		ObjectContainer.registerInstance(LayerLevelManager.class, new LayerLevelManagerImpl());
		ObjectContainer.registerInstance(LayeredEntityManager.class, new LayeredEntityManagerImpl());
		// LayerFactoryImpl.recycleLayer asks whatever LayerAuthorizationManager is bound here, so
		// this source-based check is what gates recycling a layer.
		ObjectContainer.registerInstance(LayerAuthorizationManager.class, new SourceBasedLayerAuthorizationManagerImpl());
		ObjectContainer.registerInstance(LayerFactory.class, new LayerFactoryImpl());
		ObjectContainer.registerInstance(LayerService.class, new LayerServiceImpl());

		/*方案*/
		ObjectContainer.registerInstance(SolutionGOTIdGenerator.class, new SolutionGOTIdGeneratorImpl());
		ObjectContainer.registerInstance(SolutionDefiner.class, new SolutionDefinerV1Impl());
		ObjectContainer.registerInstance(SolutionSerializer.class, new SolutionSerializerImpl());
		ObjectContainer.registerInstance(SolutionSourcePacker.class, new SolutionSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionFactory.class, new SolutionFactoryImpl());
		ObjectContainer.registerInstance(SolutionAuthorizationManager.class, new SourceBasedSolutionAuthorizationManagerImpl());
		ObjectContainer.registerInstance(SolutionService.class, new SolutionServiceImpl());

		/*方案插件*/
		ObjectContainer.registerInstance(SolutionPluginGOTIdGenerator.class, new SolutionPluginGOTIdGeneratorImpl());
		ObjectContainer.registerInstance(SolutionPluginDefiner.class, new SolutionPluginDefinerImpl());
		ObjectContainer.registerInstance(SolutionPluginSerializer.class, new SolutionPluginSerializerImpl());
		ObjectContainer.registerInstance(SolutionPluginSourcePacker.class, new SolutionPluginSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionPluginFactory.class, new SolutionPluginFactoryImpl());
		ObjectContainer.registerInstance(SolutionPluginAuthorizationManager.class, new SourceBasedSolutionPluginAuthorizationManagerImpl());

		/*方案扩展*/
		ObjectContainer.registerInstance(SolutionExtensionGOTIdGenerator.class, new SolutionExtensionGOTIdGeneratorImpl());
		// SolutionExtensionFactoryImpl looks up SolutionExtensionDefiner and
		// SolutionExtensionAuthorizationManager from the container, so these bindings decide how
		// Extension.xml is written and whether create and recycle are allowed.
		ObjectContainer.registerInstance(SolutionExtensionDefiner.class, new SolutionExtensionDefinerV1Impl());
		ObjectContainer.registerInstance(SolutionExtensionSerializer.class, new SolutionExtensionSerializerImpl());
		ObjectContainer.registerInstance(SolutionExtensionSourcePacker.class, new SolutionExtensionSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionExtensionFactory.class, new SolutionExtensionFactoryImpl());
		ObjectContainer.registerInstance(SolutionExtensionAuthorizationManager.class, new SourceBasedSolutionExtensionAuthorizationManagerImpl());

		/*开发账套数据库*/
		ObjectContainer.registerInstance(Database.class, createDatabase());
	}

	/**
	 * 开发账套（DataArea.xml中dravedor.framework.data.dev_data_area所指）的数据库：
	 * 取dataArea.&lt;账套&gt;.xml中hibernate的连接地址、用户名及密码
	 */
	private static Database createDatabase() {
		// The container directory is the base of both config paths; for example, a data area named
		// demo leads to WEB-INF/config/dataArea/dataArea.demo.xml.
		File containerDir = ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir();
		// DataArea.xml names the development data area in a general-configuration property; if
		// that node is absent, selectSingleNode returns null and getText throws a
		// NullPointerException.
		String devDataArea = FileUtils.readFileToDocument(new File(containerDir, "WEB-INF/config/DataArea.xml")).getRootElement()
				.selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']").getText();
		// The data area file must hold a hibernate-configuration/session-factory element, whose
		// url, username and password properties feed the Database; a missing one fails the same
		// way.
		Element sessionFactoryElement = (Element) FileUtils.readFileToDocument(new File(containerDir,
				String.format("WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea))).getRootElement()
				.selectSingleNode("./hibernate-configuration/session-factory");
		// DesignerServer.db_ignoreRegexs is passed through unchanged to DatabaseFactory.
		return DatabaseFactory.createDatabase(
				sessionFactoryElement.selectSingleNode("./property[@name='hibernate.connection.url']").getText(),
				sessionFactoryElement.selectSingleNode("./property[@name='hibernate.connection.username']").getText(),
				sessionFactoryElement.selectSingleNode("./property[@name='hibernate.connection.password']").getText(),
				DesignerServer.db_ignoreRegexs);
	}
}
