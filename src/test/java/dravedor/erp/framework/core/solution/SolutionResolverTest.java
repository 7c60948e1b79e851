/*
 * Builds a layers tree under a JUnit temp directory with one solution in source form in app/demo
 * and one extension of it in ext/demo, then checks what the resolver, the definition managers and
 * the locator report about them. setUp registers each collaborator in ObjectContainer before a
 * test runs. The first test resolves with its own SolutionResolverImpl and then reads the same
 * solution back through the registered manager and locator. The package test zips the same tree
 * into a .app file. The last test writes a copy of the definition with its name element removed
 * and expects it to be refused.
 */
package dravedor.erp.framework.core.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.LayerLocatorImpl;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManagerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionLocatorImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.extension.SolutionExtensionResolverImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 一个方案（app层，Application.xml为设计器SolutionDefinerV1Impl的格式）和它的一个扩展（ext层）的解析，
 * 以及方案包（.app）的解析和缺少必需元素的方案定义文件被拒绝。
 */
class SolutionResolverTest {

	/**
	 * The tests check this definition's id, class, desc (read back as the label), its sys layer
	 * dependency and its Table GOT dependency. The refusal test removes the name line by an exact
	 * text match, so that line must keep its two-space indent and its trailing newline.
	 */
	private static final String APPLICATION_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<solution>\n"
			+ "  <id>8F1618FF-8B86-D011-B52D-00C06FC868FF</id>\n"
			+ "  <name>demo</name>\n"
			+ "  <desc>演示方案</desc>\n"
			+ "  <version>1.0.0</version>\n"
			+ "  <frameworkVersion>3.0.18</frameworkVersion>\n"
			+ "  <solutionClass>demo.layers.app.core.Solution</solutionClass>\n"
			+ "  <signature>PLACEHOLDER</signature>\n"
			+ "  <layerDependencies>\n"
			+ "    <layerDependency><layer>sys</layer><version>1.0.0</version></layerDependency>\n"
			+ "  </layerDependencies>\n"
			+ "  <gotDependencies>\n"
			+ "    <gotDependency><layer>sys</layer><got-type>Table</got-type><got-id>30000001</got-id><got-name>Currency</got-name></gotDependency>\n"
			+ "  </gotDependencies>\n"
			+ "</solution>\n";

	/**
	 * JUnit makes a new directory for each test and deletes it afterwards; it serves as the
	 * Dravedor root given to the environment, as the root for temporary files and as the staging
	 * area for packaging.
	 */
	@TempDir
	Path dravedorDir;

	/**
	 * The solution lives in app/ and the extension in ext/ below this root.
	 */
	private File layersRoot;

	/**
	 * Holds the temporary directory in effect before setUp, so tearDown can put it back and the
	 * redirect does not leak into other test classes.
	 */
	private File tempDirectory;

	@BeforeEach
	void setUp() throws Exception {
		ObjectContainer.registerInstance(DravedorEnvironment.class,
				new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir.toFile()));
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocatorImpl());
		ObjectContainer.registerInstance(SolutionResolver.class, new SolutionResolverImpl());
		ObjectContainer.registerInstance(SolutionLocator.class, new SolutionLocatorImpl());
		ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionExtensionResolver.class, new SolutionExtensionResolverImpl());
		ObjectContainer.registerInstance(SolutionExtensionLocator.class, new SolutionExtensionLocatorImpl());
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class,
				new SolutionExtensionDefinitionManagerImpl());
		// Saved before redirecting, so any temporary files made while resolving land inside the
		// JUnit directory.
		tempDirectory = FileUtils.getTempDirectory();
		FileUtils.setTempDirectory(dravedorDir.resolve("tmp").toFile());

		// This path lies below the same root the environment was given; the first test expects the
		// locator to find demo here.
		layersRoot = new File(dravedorDir.toFile(), "Project/Server/DravedorERP/WEB-INF/layers");
		// app/demo: Application.xml, model/{got,resource}, binary/{classes,lib}
		File solutionDir = new File(layersRoot, "app/demo");
		// Only the app layer holds the table, with id demo.30000001, which the first test looks up
		// both by id and by name.
		write(new File(solutionDir, "Application.xml"), APPLICATION_XML);
		write(new File(solutionDir, "model/got/datadictionary/tables/DemoOrder.xml"),
				"<Table id=\"demo.30000001\" name=\"DemoOrder\" createdLayer=\"app\" modifiedLayer=\"app\"/>");
		write(new File(solutionDir, "model/got/forms/DemoOrder.xml"),
				"<Form id=\"demo.40000001\" name=\"DemoOrder\" createdLayer=\"app\" modifiedLayer=\"app\"/>");
		new File(solutionDir, "model/resource").mkdirs();
		new File(solutionDir, "binary/classes").mkdirs();
		new File(solutionDir, "binary/lib").mkdirs();
		// ext/demo: model/Extension.xml, model/{got,resource}, binary/{classes,lib}
		File extensionDir = new File(layersRoot, "ext/demo");
		// Names the solution it extends (demo) and carries version 1.0.1 and framework version
		// 3.0.18, the values the first test reads back.
		write(new File(extensionDir, "model/Extension.xml"), "<solutionExtension><solutionName>demo</solutionName>"
				+ "<solutionExtensionClass>demo.layers.ext.core.Extension</solutionExtensionClass>"
				+ "<version>1.0.1</version><frameworkVersion>3.0.18</frameworkVersion></solutionExtension>");
		// Has the same form id as the app-layer form but modifiedLayer ext; this is the file
		// expected among the extension's entity files.
		write(new File(extensionDir, "model/got/forms/DemoOrder.xml"),
				"<Form id=\"demo.40000001\" name=\"DemoOrder\" createdLayer=\"app\" modifiedLayer=\"ext\"/>");
		new File(extensionDir, "model/resource").mkdirs();
		new File(extensionDir, "binary/classes").mkdirs();
		new File(extensionDir, "binary/lib").mkdirs();
	}

	@AfterEach
	void tearDown() {
		FileUtils.setTempDirectory(tempDirectory);
	}

	@Test
	void resolvesTheSolutionAndItsExtensionWithTheirEntityFiles() throws Exception {
		// Resolves each solution directory under app; exactly one, demo, is expected.
		List<SolutionDefinition> solutions = new SolutionResolverImpl()
				.resolveSolutions(new File(layersRoot, "app").getAbsolutePath());
		assertEquals(1, solutions.size());
		SolutionDefinition solution = solutions.get(0);
		assertEquals("8F1618FF-8B86-D011-B52D-00C06FC868FF", solution.getSolutionId());
		assertEquals("demo.layers.app.core.Solution", solution.getSolutionClass());
		assertEquals("演示方案", solution.getSolutionLabel());
		// Source mode for a plain directory, as opposed to Package for the .app file in the next
		// test.
		assertEquals(SolutionDeploymentMode.Source, solution.getDeploymentMode());
		assertEquals("sys", solution.getLayerDependencies().get(0).getLayerName());
		assertEquals(EntityType.Table, solution.getGOTDependencies().get(0).getGOTType());
		// The document map is keyed by entity id, and its value contains the name DemoOrder taken
		// from the XML.
		assertTrue(solution.getEntityDocumentMap(EntityType.Table).get("demo.30000001").contains("DemoOrder"));

		SolutionDefinitionManager solutionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		assertEquals(1, solutionManager.getSolutions().size());
		assertTrue(solutionManager.solutionExists("demo"));
		// Unlike the document map, the entity-file map is keyed by entity name and yields the
		// absolute file on disk.
		File tableFile = solutionManager.getSolution("demo").getEntityFiles(EntityType.Table).get("DemoOrder");
		assertEquals(new File(layersRoot, "app/demo/model/got/datadictionary/tables/DemoOrder.xml").getAbsoluteFile(),
				tableFile);
		assertEquals(new File(layersRoot, "app/demo"),
				ObjectContainer.getInstance(SolutionLocator.class).getSolutionFile("demo"));

		SolutionExtensionDefinition extension = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension("demo");
		assertEquals("demo", extension.getSolutionName());
		assertEquals("1.0.1", extension.getExtensionVersion());
		assertEquals("3.0.18", extension.getFrameworkVersion());
		assertEquals(SolutionExtensionDeploymentMode.Source, extension.getDeploymentMode());
		// Separators are converted so the suffix check also holds on Windows paths.
		assertTrue(extension.getEntityFiles(EntityType.Form).get("DemoOrder").getPath()
				.endsWith("ext/demo/model/got/forms/DemoOrder.xml".replace('/', File.separatorChar)));
	}

	@Test
	void resolvesASolutionPackage() throws Exception {
		// Packed like the designer's SolutionSerializerImpl: model/demo.got holds the model
		// directory's children; Application.xml and binary sit at the top of the .app.
		File solutionDir = new File(layersRoot, "app/demo");
		// The model directory's children are zipped first into model/demo.got inside a staging
		// directory, and that staged model directory then goes into demo.app next to
		// Application.xml and binary, so the .app contains a nested archive.
		File stage = new File(dravedorDir.toFile(), "stage");
		new File(stage, "model").mkdirs();
		ZipUtil.zipFiles(new File(stage, "model/demo.got"), "", new File(solutionDir, "model").listFiles());
		File appFile = new File(dravedorDir.toFile(), "demo.app");
		ZipUtil.zipFiles(appFile, "", new File[] { new File(solutionDir, "Application.xml"),
				new File(stage, "model"), new File(solutionDir, "binary") });

		// Resolving the single .app file must give Package mode and a form entity that exists as a
		// regular file.
		SolutionDefinition solution = new SolutionResolverImpl().resolveSolution(appFile);
		assertEquals("demo", solution.getSolutionName());
		assertEquals(SolutionDeploymentMode.Package, solution.getDeploymentMode());
		assertTrue(solution.getEntityFiles(EntityType.Form).get("DemoOrder").isFile());
	}

	@Test
	void refusesASolutionFileWithoutItsName() throws Exception {
		File brokenDir = new File(dravedorDir.toFile(), "broken/demo");
		// The removed text must match APPLICATION_XML exactly; if it did not, nothing would be
		// removed and the test would fail because no exception is thrown.
		write(new File(brokenDir, "Application.xml"), APPLICATION_XML.replace("  <name>demo</name>\n", ""));
		// The folder layout is otherwise present, so the missing name is what separates this
		// directory from the valid one.
		new File(brokenDir, "model/got").mkdirs();
		new File(brokenDir, "binary").mkdirs();

		ERPException e = assertThrows(ERPException.class, () -> new SolutionResolverImpl().resolveSolution(brokenDir));
		// Only the prefix of the message is checked; the full message is passed as the assertion
		// text so that a failure shows it.
		assertTrue(e.getMessage().startsWith("方案的定义不合法："), e.getMessage());
	}

	private static void write(File file, String text) throws Exception {
		// Parents are created first because the nested model paths do not exist yet.
		file.getParentFile().mkdirs();
		FileUtils.write(file, text, StandardCharsets.UTF_8.name());
	}
}
