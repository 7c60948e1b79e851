/*
 * Builds a layer tree under target/solution-lifecycle, made of a copy of dravedor plus ent, app
 * and ext layers. It puts a solution demo in app and its extension in ext, each with one enum. It
 * then repeats the server's start sequence by hand and drives demo through load, reload and
 * unload. Static counters in DemoSolution and DemoExtension record the initialize and destroy
 * calls, and GOTManager lookups by enum name show which entities are loaded. Two entities of
 * another solution, demo2, sit in the same model folders to check that removing demo leaves them.
 * After all tests, the executor is shut down, the container cleared and g3.dir cleared.
 */
package dravedor.erp.framework.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.extension.SolutionExtension;
import dravedor.erp.framework.core.extension.SolutionExtensionAggregator;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.core.solution.SolutionAggregator;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTModelManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * 层树中的一个方案（app层demo）及其扩展（ext层demo）按ERPServer.start的顺序装入（FrameworkManager、
 * ERPServerManager、GOTModelManager登记对象，GOT初始化，二进制加载），再经SolutionManager及
 * SolutionExtensionManager注册、初始化、重新加载和销毁；实体文件经getEntityFiles可见。
 */
class SolutionLifecycleTest {

	/**
	 * The same name serves as the folder name, the descriptor's name element, and the key for
	 * every manager lookup below.
	 */
	private static final String SOLUTION = "demo";

	/** 方案及扩展的实现类：app层的类加载器委托父加载器，测试类路径即可提供 */
	public static class DemoSolution extends Solution {
		/**
		 * The counters are static and never reset, so the assertions that they equal 1 rely on
		 * this single test running once per class load.
		 */
		static int initialized;
		static int destroyed;

		/**
		 * Nothing is registered, since the test only counts lifecycle calls.
		 */
		@Override
		public void registerObjects() {
		}

		@Override
		public void initialize() {
			initialized++;
		}

		@Override
		public void destroy() {
			destroyed++;
		}
	}

	public static class DemoExtension extends SolutionExtension {
		static int initialized;
		static int destroyed;

		@Override
		public void registerObjects() {
		}

		@Override
		public void initialize() {
			initialized++;
		}

		@Override
		public void destroy() {
			destroyed++;
		}
	}

	@AfterAll
	static void clearObjects() {
		ExecutorServiceUtils.shutdown();
		ObjectContainer.clear(ObjectContainer.class.getName());
		System.clearProperty("g3.dir");
	}

	@Test
	void aSolutionAndItsExtensionLoadReloadAndUnload() throws Exception {
		// 如ERPServer.start，先初始化线程池（其他测试可能已初始化或关闭过它）
		ExecutorServiceUtils.shutdown();
		// Initializing right after the shutdown gives this test a fresh pool, whatever earlier
		// tests did.
		ExecutorServiceUtils.initialize();
		// This is a fixed folder, not a @TempDir, so it is deleted first to clear leftovers from a
		// previous run. It is absolute so that g3.dir receives an absolute path.
		File dravedorDir = new File("target/solution-lifecycle").getAbsoluteFile();
		FileUtils.deleteDirectory(dravedorDir);
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		File layersRoot = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers");
		// These calls give the chain sys, ent, app, ext; sys itself comes from the copied tree.
		writeLayer(layersRoot, "ent", "sys");
		writeLayer(layersRoot, "app", "ent");
		writeLayer(layersRoot, "ext", "app");
		File solutionDir = new File(layersRoot, "app/" + SOLUTION);
		// solutionClass uses getName, so the nested class appears in binary form with '$'. The
		// layer dependency on ent 1.0.0 matches the version writeLayer gives ent.
		write(new File(solutionDir, "Application.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<solution>\n"
				+ "  <id>8F1618FF-8B86-D011-B52D-00C06FC868FF</id>\n  <name>" + SOLUTION + "</name>\n"
				+ "  <desc>演示方案</desc>\n  <version>1.0.0</version>\n  <frameworkVersion>3.0.18</frameworkVersion>\n"
				+ "  <solutionClass>" + DemoSolution.class.getName() + "</solutionClass>\n"
				+ "  <signature>PLACEHOLDER</signature>\n  <layerDependencies>\n"
				+ "    <layerDependency><layer>ent</layer><version>1.0.0</version></layerDependency>\n"
				+ "  </layerDependencies>\n  <gotDependencies/>\n</solution>\n");
		// Solution entity ids carry the solution name as a prefix, here "demo.".
		File solutionEnum = new File(solutionDir, "model/got/datadictionary/enums/demoStatus.xml");
		write(solutionEnum, enumXml("demo.10000001", "demoStatus", "app", "app", "状态"));
		new File(solutionDir, "model/resource").mkdirs();
		new File(solutionDir, "binary/classes").mkdirs();
		new File(solutionDir, "binary/lib").mkdirs();
		File extensionDir = new File(layersRoot, "ext/" + SOLUTION);
		// The extension finds its solution by the name in solutionName and its class by its binary
		// name. Its version differs from the solution's.
		write(new File(extensionDir, "model/Extension.xml"), "<solutionExtension><solutionName>" + SOLUTION
				+ "</solutionName><solutionExtensionClass>" + DemoExtension.class.getName()
				+ "</solutionExtensionClass><version>1.0.1</version><frameworkVersion>3.0.18</frameworkVersion>"
				+ "</solutionExtension>");
		File extensionEnum = new File(extensionDir, "model/got/datadictionary/enums/demoKind.xml");
		write(extensionEnum, enumXml("demo.10000002", "demoKind", "ext", "ext", "类别"));
		new File(extensionDir, "model/resource").mkdirs();
		new File(extensionDir, "binary/classes").mkdirs();
		new File(extensionDir, "binary/lib").mkdirs();
		// g3.dir is set before any manager is registered, and clearObjects clears it again.
		System.setProperty("g3.dir", dravedorDir.getAbsolutePath());

		// ERPServer.start的顺序（ServletContextManager、LayerManager、WebMvcManager及Tomcat除外）
		FrameworkManager.registerObjects();
		ERPServerManager.registerObjects();
		GOTModelManager.registerObjects();
		// 部署后的层树中方案及扩展的模型已聚合在app、ext层的模型目录里（重新加载时也这样聚合）
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// Model folders come from the layer definitions, so they can only be read after the
		// registrations above.
		String appModelDir = layerDefinationManager.getLayer("app").getLayerModelDir();
		String extModelDir = layerDefinationManager.getLayer("ext").getLayerModelDir();
		// A solution is aggregated by its definition into a target folder. Extensions are
		// aggregated by folder only, which covers every extension in ext.
		ObjectContainer.getInstance(SolutionAggregator.class).aggregateSolution(
				ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(SOLUTION), appModelDir);
		ObjectContainer.getInstance(SolutionExtensionAggregator.class).aggregateSolutionExtensions(extModelDir);
		// 名称以demo开头的另一方案demo2聚合在同一模型目录中的实体
		File otherStatus = new File(appModelDir, "got/datadictionary/enums/otherStatus.xml");
		// demo2's ids begin with the string demo. The closing assertions check that these entities
		// survive demo's removal.
		write(otherStatus, enumXml("demo2.10000003", "otherStatus", "app", "app", "另一状态"));
		File otherKind = new File(extModelDir, "got/datadictionary/enums/otherKind.xml");
		write(otherKind, enumXml("demo2.10000004", "otherKind", "ext", "ext", "另一类别"));
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// GOT is initialized only after aggregation and before loadBinarys, so it loads the
		// aggregated entities in the start order.
		gotManager.initialize();
		ObjectContainer.getInstance(DravedorBinaryLoader.class).loadBinarys();

		// 装入
		SolutionManager solutionManager = ObjectContainer.getInstance(SolutionManager.class);
		// For both managers registerObjects precedes initialize, and the solution is loaded before
		// its extension.
		solutionManager.registerObjects();
		solutionManager.initialize();
		SolutionExtensionManager extensionManager = ObjectContainer.getInstance(SolutionExtensionManager.class);
		extensionManager.registerObjects();
		extensionManager.initialize();
		assertNotNull(solutionManager.getSolution(SOLUTION));
		assertEquals(1, DemoSolution.initialized);
		assertEquals(1, DemoExtension.initialized);
		// Entity files resolve to the file in the solution's own folder, and the extension's to
		// the file in its own ext folder.
		assertEquals(solutionEnum.getAbsoluteFile(), ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(SOLUTION).getEntityFiles(EntityType.Enum).get("demoStatus").getAbsoluteFile());
		assertEquals(extensionEnum.getAbsoluteFile(), ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
				.getSolutionExtension(SOLUTION).getEntityFiles(EntityType.Enum).get("demoKind").getAbsoluteFile());
		assertEquals("状态", label(gotManager, "demoStatus"));
		assertEquals("类别", label(gotManager, "demoKind"));

		// 重新加载：改动的实体文件生效
		write(solutionEnum, enumXml("demo.10000001", "demoStatus", "app", "app", "单据状态"));
		// The rewritten file takes effect only through reloadSolution; the next assertion reads
		// the new label.
		solutionManager.reloadSolution(SOLUTION);
		assertEquals("单据状态", label(gotManager, "demoStatus"));
		// The extension's file changes, but the reload is requested for the solution name through
		// GOTManager.
		write(extensionEnum, enumXml("demo.10000002", "demoKind", "ext", "ext", "单据类别"));
		// 客户端的重新初始化方案（GOTManager.reInitializeSolution）：方案有扩展时重新加载扩展
		gotManager.reInitializeSolution(SOLUTION);
		assertEquals("单据类别", label(gotManager, "demoKind"));

		// 卸载：扩展先于方案
		extensionManager.destroySolutionExtension(SOLUTION);
		// Destroying the extension runs its destroy once and drops demoKind, while the solution's
		// demoStatus stays loaded.
		assertEquals(1, DemoExtension.destroyed);
		assertNull(gotManager.getEntityByName(EntityType.Enum, "demoKind"));
		assertFalse(ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).solutionExtensionExists(SOLUTION));
		assertNotNull(gotManager.getEntityByName(EntityType.Enum, "demoStatus"));
		// The solution is destroyed only after its extension.
		solutionManager.destroySolution(SOLUTION);
		assertEquals(1, DemoSolution.destroyed);
		assertNull(solutionManager.getSolution(SOLUTION));
		assertNull(gotManager.getEntityByName(EntityType.Enum, "demoStatus"));
		assertFalse(ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(SOLUTION));
		// Unloading removes demo from the managers and the model but leaves its source file on
		// disk.
		assertTrue(solutionEnum.isFile(), "the solution's own source stays in its folder");
		assertEquals("另一状态", label(gotManager, "otherStatus"));
		assertEquals("另一类别", label(gotManager, "otherKind"));
		assertTrue(otherStatus.isFile() && otherKind.isFile(), "demo2's files stay");
	}

	/**
	 * A missing entity fails here with the enum name as the message, before getLabel could be
	 * called on null.
	 */
	private static String label(GOTManager gotManager, String enumName) {
		GOT_Enum gotEnum = (GOT_Enum) gotManager.getEntityByName(EntityType.Enum, enumName);
		assertNotNull(gotEnum, enumName);
		return gotEnum.getLabel();
	}

	/**
	 * Each enum gets one item, Open with value 0; only the id, name, layers and label vary between
	 * calls.
	 */
	private static String enumXml(String id, String name, String createdLayer, String modifiedLayer, String label) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Enum id=\"" + id + "\" name=\"" + name
				+ "\" version=\"1\" createdLayer=\"" + createdLayer + "\" modifiedLayer=\"" + modifiedLayer + "\">\n"
				+ "  <Properties><Property><Name>Label</Name><Value>" + label + "</Value></Property></Properties>\n"
				+ "  <EnumItem id=\"1\" name=\"Open\"><Properties><Property><Name>Value</Name><Value>0</Value></Property>"
				+ "</Properties></EnumItem>\n</Enum>\n";
	}

	/**
	 * Each layer gets model/got as well as binary/classes.
	 */
	private static void writeLayer(File layersRoot, String layer, String lowerLayer) throws IOException {
		File layerDir = new File(layersRoot, layer);
		new File(layerDir, "model/got").mkdirs();
		new File(layerDir, "binary/classes").mkdirs();
		write(new File(layerDir, "Layer.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<layer>\n  <name>" + layer
				+ "</name>\n  <version>1.0.0</version>\n  <lowerLayer>" + lowerLayer + "</lowerLayer>\n"
				+ "  <enableSpec>false</enableSpec>\n  <frameworkVersion>3.0.18</frameworkVersion>\n</layer>\n");
	}

	/**
	 * UTF-8 keeps the Chinese labels intact when the files are read back.
	 */
	private static void write(File file, String text) throws IOException {
		FileUtils.write(file, text, StandardCharsets.UTF_8);
	}
}
