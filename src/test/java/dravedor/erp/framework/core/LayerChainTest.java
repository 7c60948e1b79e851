/*
 * Before each test, builds a minimal server tree in a temporary directory: a Config.xml with an
 * empty general section plus source-deployed sys and ent layers, with ent above sys. It then
 * registers the layer framework implementations in ObjectContainer by hand. The tests check
 * several things. One is the resolved chain order, the current, root and level answers of
 * LayerDefinationManager, and the designer's own level numbering. Another is that loadBinarys
 * gives one class loader per layer, with ent's loader parented by sys's. Further tests cover
 * entity file override by name, creation of the sys Layer class, solution and extension layer
 * setup, and the messages for refused layers.
 */
package dravedor.erp.framework.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayerLevelManagerImpl;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 层链：层根目录下sys、ent两层的Layer.xml解析为以ent为当前层的层链（设计器的层级别sys为1、ent为2），二进制加载后每层一个层类加载器；
 * 上层的实体文件按名称覆盖下层的；层管理器经层类加载器构造sys层的层类；不是基于当前层构建的层、下层不存在的层被拒绝；在方案层上构建的扩展层位于随之构建的插件层之上。对象按FrameworkManager.registerObjects登记。
 */
class LayerChainTest {

	/**
	 * This temporary root is what MultiDataAreaDravedorServerEnvironmentImpl receives, so every
	 * path below is laid out relative to it.
	 */
	@TempDir
	Path dravedorDir;

	private File layersRoot;

	@BeforeEach
	void registerLayerObjects() throws IOException {
		File baseDir = new File(dravedorDir.toFile(), "Project/Server/DravedorERP/WEB-INF");
		FileUtils.write(new File(baseDir, "config/Config.xml"),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration>\n\t<general-configuration/>\n</configuration>\n",
				StandardCharsets.UTF_8);
		layersRoot = new File(baseDir, "layers");
		// NO_MORE_LAYER as the lower layer makes sys the root; ent names sys, which makes the
		// chain sys then ent.
		writeLayer(layersRoot, "sys", LayerConstants.NO_MORE_LAYER);
		writeLayer(layersRoot, "ent", "sys");

		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactoryImpl());
		ObjectContainer.registerInstance(DravedorEnvironment.class,
				new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir.toFile()));
		ObjectContainer.registerInstance(ClassLoaderManager.class, new ClassLoaderManagerImpl());
		ObjectContainer.registerInstance(DravedorBinaryLoader.class, new LayeredDravedorLibraryLoaderForSolutionsImpl());
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocatorImpl());
		ObjectContainer.registerInstance(LayerResolver.class, new LayerResolverImpl());
		ObjectContainer.registerInstance(LayerDefinationManager.class, new LayerDefinationManagerImpl());
	}

	/**
	 * 写入源码部署的层：&lt;dir&gt;/&lt;layer&gt;/Layer.xml（设计器LayerDefinerV2Impl的格式）及编译输出目录binary/classes
	 */
	private static File writeLayer(File dir, String layer, String lowerLayer) throws IOException {
		// The layer directory is returned so a caller can hand it to resolveLayer directly. The
		// binary/classes folder created here is what the first test expects as the single URL of
		// the layer's class loader.
		File layerDir = new File(dir, layer);
		new File(layerDir, "binary/classes").mkdirs();
		FileUtils.write(new File(layerDir, "Layer.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<layer>\n"
				+ "  <name>" + layer + "</name>\n  <version>1.0.0</version>\n  <lowerLayer>" + lowerLayer + "</lowerLayer>\n"
				+ "  <enableSpec>false</enableSpec>\n  <frameworkVersion>3.0.18</frameworkVersion>\n</layer>\n",
				StandardCharsets.UTF_8);
		return layerDir;
	}

	@Test
	void layersResolveIntoAChainWithOneClassLoaderPerLayer() throws Exception {
		// resolveLayers lists the top layer first: ent, then sys.
		assertArrayEquals(new String[] { "ent", "sys" },
				ObjectContainer.getInstance(LayerResolver.class).resolveLayers(layersRoot.getAbsolutePath()).stream()
						.map(LayerDefination::getLayerName).toArray());

		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination ent = layerDefinationManager.getCurrentLayer();
		assertEquals("ent", ent.getLayerName());
		assertEquals("sys", ent.getLowerLayer());
		assertEquals(LayerConstants.NO_MORE_LAYER, ent.getUpperLayer());
		assertEquals(LayerDeploymentMode.Source, ent.getDeploymentMode());
		assertEquals("1.0.0", ent.getLayerVersion());
		assertEquals("sys", layerDefinationManager.getRootLayer().getLayerName());
		assertEquals("ent", layerDefinationManager.getLayer("sys").getUpperLayer());
		// LayerDefinationManager counts levels from 0 at the root, one lower than the designer's
		// numbering checked just below.
		assertEquals(0, layerDefinationManager.getLayerLevel("sys"));
		assertEquals(1, layerDefinationManager.getLayerLevel("ent"));
		// 设计器的层级别自根层1起计；层链中没有的层被拒绝
		LayerLevelManager layerLevelManager = new LayerLevelManagerImpl();
		assertEquals(1, layerLevelManager.getLayerLevel("sys"));
		assertEquals(2, layerLevelManager.getLayerLevel("ent"));
		// app is not in this sys–ent chain, so asking for its level throws.
		assertThrows(IllegalArgumentException.class, () -> layerLevelManager.getLayerLevel("app"));

		// The layer class loaders asserted below are looked up only after loadBinarys has run.
		ObjectContainer.getInstance(DravedorBinaryLoader.class).loadBinarys();

		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		LayerClassLoader sysClassLoader = classLoaderManager.getLayerClassLoader("sys");
		LayerClassLoader entClassLoader = classLoaderManager.getLayerClassLoader("ent");
		assertEquals("sys", sysClassLoader.getLayerName());
		assertEquals("ent", entClassLoader.getLayerName());
		assertSame(entClassLoader, classLoaderManager.getCurrentLayerClassLoader());
		// Lookups through ent's loader go to sys's loader as its parent; what sits above sys's
		// loader is not asserted here.
		assertSame(sysClassLoader, entClassLoader.getParent());
		// ent's loader holds exactly one URL: its own binary classes folder.
		assertArrayEquals(new URL[] { new File(ent.getLayerBinaryDir(), "classes").toURI().toURL() },
				entClassLoader.getURLs());
		// 框架的类经父加载器找到
		assertSame(LayerConstants.class, entClassLoader.loadClass(LayerConstants.class.getName()));
	}

	@Test
	void anUpperLayersEntityFileWinsByName() throws Exception {
		String enums = "model/got/datadictionary/enums/";
		File sysRateType = new File(layersRoot, "sys/" + enums + "RateType.xml");
		File entRateType = new File(layersRoot, "ent/" + enums + "RateType.xml");
		File sysOnly = new File(layersRoot, "sys/" + enums + "Other.xml");
		// All three files share the same body, so the winner can only be decided by layer, never
		// by content.
		for (File file : new File[] { sysRateType, entRateType, sysOnly }) {
			FileUtils.write(file, "<Enum/>", StandardCharsets.UTF_8);
		}

		// Keys are file names without .xml. RateType resolves to ent's file because ent sits above
		// sys, while Other, present only in sys, is still returned.
		Map<String, File> files = new LayeredGOTLocatorImpl().getEntityFiles(EntityType.Enum);
		assertEquals(entRateType.getAbsolutePath(), files.get("RateType").getAbsolutePath());
		assertEquals(sysOnly.getAbsolutePath(), files.get("Other").getAbsolutePath());
	}

	@Test
	void layerManagerCreatesTheSysLayerThroughItsClassLoader() throws Exception {
		// 只有sys层的层链：sys层的层类dravedor.erp.layers.sys.core.Layer经sys层类加载器的父加载器找到
		FileUtils.deleteDirectory(new File(layersRoot, "ent"));
		// With ent deleted first, sys is the current layer, as the assertions below check.
		ObjectContainer.getInstance(DravedorBinaryLoader.class).loadBinarys();

		LayerManager layerManager = new LayerManagerImpl();
		Layer sys = layerManager.getCurrentLayer();
		assertEquals("sys", sys.getLayerName());
		// The expected class name is LAYER_CLASS_FULLNAME_FORMAT with "sys" filled in.
		assertEquals(String.format(LayerConstants.LAYER_CLASS_FULLNAME_FORMAT, "sys"), sys.getClass().getName());
		// These are called in lifecycle order: register, initialize, destroy. The test passes if
		// none of the three throws.
		layerManager.registerObjects();
		layerManager.initLayers();
		layerManager.destroyLayers();
	}

	@Test
	void anExtensionLayerBuiltOnTheAppLayerLiesAboveTheNewPluginLayer() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// After the solution layer setup and then the extension layer setup, the upper links read
		// app to plg to ext, and ext is the current layer.
		layerDefinationManager.initSolutionLayerDefination();
		layerDefinationManager.initExntensionLayerDefination();
		assertEquals("ext", layerDefinationManager.getCurrentLayer().getLayerName());
		assertEquals("plg", layerDefinationManager.getLayer("app").getUpperLayer());
		assertEquals("ext", layerDefinationManager.getLayer("plg").getUpperLayer());
	}

	@Test
	void aLayerNotBuiltOnTheCurrentLayerOrOnAMissingLayerIsRefused() throws Exception {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// cus is written beside layersRoot rather than inside it, and it names sys as its lower
		// layer while ent is current. So resolveLayer refuses it with a message that names ent.
		File cus = writeLayer(dravedorDir.toFile(), "cus", "sys");
		ERPException e = assertThrows(ERPException.class, () -> layerDefinationManager.resolveLayer(cus.toPath()));
		assertEquals("cus层加入定义管理器失败，cus不是直接基于ent层构建的模型", e.getMessage());

		// This second cus sits inside layersRoot and names obj, which no layer defines, so
		// resolving the whole root fails.
		writeLayer(layersRoot, "cus", "obj");
		e = assertThrows(ERPException.class, () -> ObjectContainer.getInstance(LayerResolver.class)
				.resolveLayers(layersRoot.getAbsolutePath()));
		assertEquals("cus层的下层obj不在层链中", e.getMessage());
	}
}
