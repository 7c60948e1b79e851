/*
 * Runs the steps the pack actions perform after their dialogs, against a copy of the dravedor tree
 * under target/pack-test that prepare builds once for the whole class. prepare writes layers app
 * and ext, solution demo, plugin sales and extension demo together with their sources, and fills
 * WEB-INF/lib. It then opens an EclipseHost, starts a market server and points MarketUtil and the
 * JDT preference store at that server. Each test follows the same order: reference check,
 * descriptor backup, pack, re-resolve, then upload, cleanup or rollback, and finally checks the
 * archive and the reparsed definitions. The static host, the market server and MarketUtil's fields
 * are shared by all tests and released in cleanUp.
 */
package dravedor.gdt.actions;

import dravedor.gdt.EclipseHost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.SolutionDependency;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.ant.PackExtLayer;
import dravedor.gdt.ant.PackPedestalLayer;
import dravedor.gdt.ant.PackPluginLayer;
import dravedor.gdt.ant.PackSolutionLayer;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.core.ApplicationSerializerImpl;
import dravedor.gdt.core.GDTManager;
import dravedor.gdt.market.AppMarketServer;
import dravedor.gdt.market.MarketUtil;
import dravedor.gdt.util.ActionsUtil;
import dravedor.gdt.util.GOTSchemaValidator;
import dravedor.gdt.util.PackReferenceCheck;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 打包动作在Eclipse对话框之后的步骤（引用检查、备份描述文件、打包、重新解析、按选择上传商店，失败时回滚描述文件并删除包）：
 * 在target/下dravedor/的副本中（Eclipse安装目录为其下的Eclipse，以内嵌的Equinox代替Eclipse）放上层app、源码形式的
 * 应用demo、其插件sales及扩展demo，LayerProject中为sys层（003_erp中的源码）及三者的源码，WEB-INF/lib为框架及其类库的jar。
 */
class PackTest {

	/**
	 * Opened at the end of prepare and closed in cleanUp; it is static, so one host serves every
	 * test method.
	 */
	private static EclipseHost eclipse;
	/**
	 * Absolute root of the copied tree; every expected pack path under BakProject is built from
	 * it.
	 */
	private static File dravedorDir;
	/**
	 * WEB-INF/layers of the copy, where all descriptors are written, backed up and rolled back.
	 */
	private static File layersRoot;
	/**
	 * Started in prepare with one account; the plugin test's upload and id lookup go to it.
	 */
	private static AppMarketServer market;

	@BeforeAll
	static void prepare() throws Exception {
		// Made absolute because File.equals compares path strings, and the expected pack files
		// asserted later must match the absolute files the packers return.
		dravedorDir = new File("target/pack-test").getAbsoluteFile();
		// Wiping the copy first means no pack or descriptor from an earlier run is still there
		// when the tests assert that a file exists or is missing.
		FileUtils.deleteDirectory(dravedorDir);
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		File server = new File(dravedorDir, "Project/Server");
		layersRoot = new File(server, "DravedorERP/WEB-INF/layers");
		File webLib = new File(server, "DravedorERP/WEB-INF/lib");
		webLib.mkdirs();
		// The compiled main classes become dravedor.jar inside WEB-INF/lib, next to the class-path
		// jars linked below.
		ZipUtil.zipFiles(new File(webLib, "dravedor.jar"), "", new File("target/classes").listFiles());
		// Each jar on the test class path is linked into WEB-INF/lib under its own file name;
		// createSymbolicLink throws if two entries share a file name or the link already exists.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.endsWith(".jar")) {
				Files.createSymbolicLink(new File(webLib, new File(entry).getName()).toPath(), new File(entry).toPath());
			}
		}
		// The sys layer's Java sources go into LayerProject/layer_sys, where the demo sources can
		// compile against them.
		FileUtils.copyDirectory(new File("003_erp/src/main/java/dravedor/erp/layers/sys"),
				new File(server, "LayerProject/layer_sys/dravedor/erp/layers/sys"));

		// Each pair is {layer, lowerLayer}, so the stack becomes sys, then app, then ext.
		for (String[] layer : new String[][] { { "app", "sys" }, { "ext", "app" } }) {
			write(new File(layersRoot, layer[0] + "/Layer.xml"), "<layer><name>" + layer[0] + "</name><version>1.0.0</version>"
					+ "<lowerLayer>" + layer[1] + "</lowerLayer><enableSpec>false</enableSpec><frameworkVersion>3.0.18</frameworkVersion></layer>");
		}
		// The descriptor the solution packer rewrites and signs; the third test expects that
		// signing step to fail and the file to come back unchanged.
		String application = "<solution><id>8F1618FF-8B86-D011-B52D-00C06FC868FE</id><name>demo</name><desc>演示应用</desc>"
				+ "<version>1.0.0</version><frameworkVersion>3.0.18</frameworkVersion>"
				+ "<solutionClass>demo.layers.app.core.Application</solutionClass><signature>PLACEHOLDER</signature></solution>";
		write(new File(layersRoot, "app/demo/Application.xml"), application);
		new File(layersRoot, "app/demo/model/got").mkdirs();
		new File(layersRoot, "app/demo/binary/lib").mkdirs();
		// The application class refers to the sys Layer class, so compiling app_demo needs the sys
		// sources copied above.
		write(new File(server, "LayerProject/app_demo/demo/layers/app/core/Application.java"), "package demo.layers.app.core;\n"
				+ "public class Application { Class<?> sys = dravedor.erp.layers.sys.core.Layer.class; }\n");

		File pluginDir = new File(layersRoot, "plg/demo/sales");
		write(new File(pluginDir, "ApplicationPlugin.xml"), "<solutionPlugin><id>5A1E</id><name>sales</name><label>销售</label>"
				+ "<version>1.0.0</version><solutionName>demo</solutionName><frameworkVersion>3.0.18</frameworkVersion></solutionPlugin>");
		// A model entity created in plg; the plugin test expects it in the archive at the same
		// relative path.
		write(new File(pluginDir, "model/got/classes/SalesHelper.xml"),
				"<Class id=\"demo.sales.80000001\" name=\"SalesHelper\" version=\"1\" createdLayer=\"plg\" modifiedLayer=\"plg\"/>");
		new File(pluginDir, "binary/lib").mkdirs();
		// Sales extends the demo Application, so the plugin's compile depends on the application's
		// sources.
		write(new File(server, "LayerProject/plg_sales/demo/layers/plg/sales/Sales.java"),
				"package demo.layers.plg.sales;\npublic class Sales extends demo.layers.app.core.Application {}\n");
		// A non-Java resource beside the plugin sources; the plugin test expects it under
		// binary/classes in the archive.
		write(new File(server, "LayerProject/plg_sales/sales.properties"), "label=sales");

		File extensionDir = new File(layersRoot, "ext/demo");
		String extension = "<solutionExtension><solutionName>demo</solutionName><version>1.0.0</version>"
				+ "<frameworkVersion>3.0.18</frameworkVersion>"
				+ "<solutionExtensionClass>demo.layers.ext.core.SolutionExtension</solutionExtensionClass></solutionExtension>";
		// The same descriptor is written twice: at the extension root, where it is backed up, and
		// under model, where the archive check reads it.
		write(new File(extensionDir, "Extension.xml"), extension);
		write(new File(extensionDir, "model/Extension.xml"), extension);
		// Created in app and modified in ext; the extension test expects it in the archive.
		write(new File(extensionDir, "model/got/classes/DemoHelper.xml"),
				"<Class id=\"demo.80000001\" name=\"DemoHelper\" version=\"1\" createdLayer=\"app\" modifiedLayer=\"ext\"/>");
		new File(extensionDir, "model/resource").mkdirs();
		new File(extensionDir, "binary/classes").mkdirs();
		new File(extensionDir, "binary/lib").mkdirs();
		// The extension source uses the plugin's Sales type, so its compile depends on both the
		// plugin and the application.
		write(new File(server, "LayerProject/ext_demo/demo/layers/ext/core/SolutionExtension.java"),
				"package demo.layers.ext.core;\npublic class SolutionExtension { demo.layers.plg.sales.Sales sales; }\n");

		// Takes the Eclipse install directory of the copy and its configuration directory.
		eclipse = new EclipseHost(new File(dravedorDir, "Eclipse"), new File(dravedorDir, "Eclipse/configuration").toPath());
		// Runs only after the tree is complete; the tests then fetch managers and checkers from
		// ObjectContainer.
		GDTManager.registerObjects();

		// Single account dev; getBaseUrl is read only after start, with 0 passed as the port.
		market = new AppMarketServer(Collections.singletonMap("dev", "secret"), 0);
		market.start();
		MarketUtil.baseUrl = market.getBaseUrl();
		// Clearing the cookie makes the first market call log in again instead of reusing a
		// session held in the static field.
		MarketUtil.cookie = null;
		PreferenceStore preferences = new PreferenceStore();
		JSONObject account = new JSONObject();
		account.put("username", "dev");
		account.put("password", "secret");
		// The value is a JSON object whose username and password match the account given to the
		// market server.
		preferences.setValue("g3.market", account.toJSONString());
		// The instance is not stored; its override makes the preference store an in-memory one
		// that holds the market account above.
		new JavaPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
		};
	}

	@AfterAll
	static void cleanUp() throws Exception {
		// The cookie is cleared after the server stops so that a later test class does not carry a
		// session for a server that is gone.
		market.stop();
		MarketUtil.cookie = null;
		eclipse.close();
	}

	/** PackSolutionPluginAction：打包插件并上传商店（上传默认选中） */
	@Test
	void pluginIsPackedWithItsNewDescriptorAndUploaded() throws Exception {
		// The pack only proceeds when the reference check reports nothing for the plugin.
		assertTrue(new PackReferenceCheck().checkPlugin("sales").isEmpty());
		File pluginXml = new File(layersRoot, "plg/demo/sales/ApplicationPlugin.xml");
		// A temporary copy is taken before pack rewrites the descriptor; on success it is simply
		// deleted.
		File tempXml = ActionsUtil.backupTempXml(pluginXml);
		// Framework 3.0 and solution demo 1.0; the rewritten descriptor in the archive must then
		// carry a solutionDependency on demo.
		List<Dependency> dependencies = Arrays.asList(new FrameworkDependency("3", "0", null),
				new SolutionDependency("demo", "1", "0", null));
		PackPluginLayer pluginLayer = new PackPluginLayer("demo", "sales", "1.1.0", dependencies);
		File packFile = pluginLayer.pack();
		// Layers are resolved first, then plugins, so that the plugin manager reports the
		// rewritten version 1.1.0 checked below.
		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
		ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).resolveSolutionPlugins();
		// Release note text plus two false flags, uploading the archive that was just produced.
		new AppMarketServiceImpl().uploadSolutionPlugin(packFile, "【新增】\r\n1、销售插件", false, false);
		// Success path: no rollback, only the backup copy and the packer's temp directory are
		// removed.
		ActionsUtil.deleteTempXmlFile(tempXml);
		FileUtils.deleteQuietly(pluginLayer.getTempDir());

		// The archive lands in BakProject and is named after the plugin with the .plugin suffix.
		assertEquals(new File(dravedorDir, "BakProject/sales.plugin"), packFile);
		try (ZipFile zip = new ZipFile(packFile)) {
			// The descriptor inside the archive is parsed as XML, not matched as text, so the
			// nested dependency can be checked.
			Element descriptor = DocumentHelper.parseText(
					IOUtils.toString(zip.getInputStream(zip.getEntry("ApplicationPlugin.xml")), StandardCharsets.UTF_8)).getRootElement();
			assertEquals("1.1.0", descriptor.elementText("version"));
			assertEquals("demo", descriptor.element("dependencies").element("solutionDependency").elementText("solutionName"));
			// The archive must hold the model entity, the compiled Sales class and the copied
			// properties resource.
			assertNotNull(zip.getEntry("model/got/classes/SalesHelper.xml"));
			assertNotNull(zip.getEntry("binary/classes/demo/layers/plg/sales/Sales.class"));
			assertNotNull(zip.getEntry("binary/classes/sales.properties"));
		}
		assertEquals("1.1.0", ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin("sales")
				.getVersion());
		// A non-null id shows the market now lists plugin sales under demo.
		assertNotNull(MarketUtil.getAppPluginId("demo", "sales"));
	}

	/** PackExtensionAction：打包扩展，其下层为sys、应用demo及其插件 */
	@Test
	void extensionIsPackedWithItsNewDescriptor() throws Exception {
		// The map is keyed by solution name and holds the new extension version, demo to 1.0.1.
		assertTrue(new PackReferenceCheck().checkExts(Collections.singletonMap("demo", "1.0.1")).isEmpty());
		File extensionXml = new File(layersRoot, "ext/demo/Extension.xml");
		File tempXml = ActionsUtil.backupTempXml(extensionXml);
		PackExtLayer extLayer = new PackExtLayer("demo", "1.0.1");
		File packFile = extLayer.pack();
		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
		ActionsUtil.deleteTempXmlFile(tempXml);
		FileUtils.deleteQuietly(extLayer.getTempDir());

		// The extension archive is named solution name plus .app.ext.
		assertEquals(new File(dravedorDir, "BakProject/demo.app.ext"), packFile);
		try (ZipFile zip = new ZipFile(packFile)) {
			// Here the descriptor is checked as text for the new version element.
			String descriptor = IOUtils.toString(zip.getInputStream(zip.getEntry("model/Extension.xml")), StandardCharsets.UTF_8);
			assertTrue(descriptor.contains("<version>1.0.1</version>"), descriptor);
			assertNotNull(zip.getEntry("model/got/classes/DemoHelper.xml"));
			assertNotNull(zip.getEntry("binary/classes/demo/layers/ext/core/SolutionExtension.class"));
		}
		// Only resolveLayers ran after the pack, yet the extension manager is expected to report
		// 1.0.1.
		assertEquals("1.0.1", ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
				.getSolutionExtension("demo").getExtensionVersion());
	}

	/**
	 * PackLayerAction、PackSolutionGPKAction：sys层的模型文件都符合Schema；有实体文件不符合时打包停在校验处，报出类型。
	 * 层、应用的描述文件以层/方案定义器的私钥签名，私钥为占位符，打包停在重写描述文件处。动作回滚描述文件，不留下包。
	 */
	@Test
	void layerAndSolutionStopAtASchemaBreakOrAtTheDescriptorsSignatureAndAreRolledBack() throws Exception {
		LayerDefination sys = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("sys");
		// Before anything is broken, every Table document of sys must pass the schema check.
		for (String table : sys.getEntityDocumentMap(EntityType.Table).values()) {
			assertTrue(GOTSchemaValidator.validateSchemaMatche(EntityType.Table, table));
		}
		File layerXml = new File(layersRoot, "sys/Layer.xml");
		String layerText = read(layerXml);
		// Removing the FormType name element from this form is what makes the first pack fail at
		// schema validation.
		File form = new File(layersRoot, "sys/model/got/forms/Currency.xml");
		String formText = read(form);
		write(form, formText.replace("<Name>FormType</Name>", ""));
		// First failure: schema validation. Layer.xml must still hold its original text after the
		// rollback.
		assertEquals("Form类型存在不符合Schema规范的实体节点", packLayerAndRollBack(layerXml).getMessage());
		assertEquals(layerText, read(layerXml));
		// With the form restored, the second attempt passes validation and fails later, at
		// signing.
		write(form, formText);
		assertEquals("对层定义文件进行数字签名时出现错误！", packLayerAndRollBack(layerXml).getMessage());
		assertEquals(layerText, read(layerXml));
		// After both failures the layer archive is gone.
		assertFalse(new File(dravedorDir, "BakProject/layer_sys_1.1.0.lyr").exists());

		File applicationXml = new File(layersRoot, "app/demo/Application.xml");
		String applicationText = read(applicationXml);
		// The solution part follows the same check, backup, pack, rollback order, but through
		// ApplicationSerializerImpl.
		assertTrue(new PackReferenceCheck().checkSolution("demo").isEmpty());
		File tempXml = ActionsUtil.backupTempXml(applicationXml);
		PackSolutionLayer packAPP = new PackSolutionLayer("demo", "1.1.0", Arrays.asList(new FrameworkDependency("3", "0", null)));
		Exception failed = assertThrows(Exception.class,
				() -> new ApplicationSerializerImpl().packApplication(packAPP, "demo", "1.1.0"));
		assertEquals("对方案定义文件进行数字签名时出现错误！", failed.getMessage());
		// Rollback puts the backup back over Application.xml and deletes demo.gpk; the backup is
		// deleted only after that.
		ActionsUtil.rollbackXmlAndDelete(tempXml, applicationXml, "demo.gpk");
		ActionsUtil.deleteTempXmlFile(tempXml);
		assertEquals(applicationText, read(applicationXml));
		assertFalse(new File(dravedorDir, "BakProject/demo.gpk").exists());
	}

	/** PackLayerAction打包线程中的步骤：引用检查，备份Layer.xml，打包sys层；打包失败时回滚Layer.xml并删除包 */
	private static Exception packLayerAndRollBack(File layerXml) throws Exception {
		// Runs the layer-level reference check, which must be empty each time this helper is
		// called.
		assertTrue(new PackReferenceCheck().checkLayer().isEmpty());
		File tempXml = ActionsUtil.backupTempXml(layerXml);
		PackPedestalLayer pedestalLayer = new PackPedestalLayer("sys", "1.1.0", false,
				Arrays.asList(new FrameworkDependency("3", "0", null)));
		// assertThrows returns the exception, which the caller checks by message.
		Exception failed = assertThrows(Exception.class, () -> pedestalLayer.pack());
		// The rollback must come before deleteTempXmlFile, because it restores from that backup
		// copy.
		ActionsUtil.rollbackXmlAndDelete(tempXml, layerXml, "layer_sys_1.1.0.lyr");
		ActionsUtil.deleteTempXmlFile(tempXml);
		// The packer's temp directory is removed whatever the outcome, so repeated calls start
		// without it.
		FileUtils.deleteQuietly(pedestalLayer.getTempDir());
		return failed;
	}

	private static String read(File file) throws IOException {
		// UTF-8 on both read and write, so the Chinese text in descriptors survives the round trip
		// unchanged.
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws IOException {
		FileUtils.write(file, text, StandardCharsets.UTF_8);
	}
}
