/*
 * Each test works on a fresh temporary copy of the dravedor tree. It adds the sys layer project
 * folder and an Ids.xml holding next-id counters, starts the designer, switches the edit layer to
 * sys as admin, and takes EntityManager from the container. The tests save an enum and a report,
 * sync and then delete an entity, and store a menu order. Results are checked both on disk under
 * sys/model/got and through GOTManager lookups by id, with no restart in between. The teardown
 * stops the designer and restores g3.dir.
 */
package dravedor.designer.got;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.core.DesignerContextSwitcher;
import dravedor.designer.core.DesignerServer;
import dravedor.designer.utils.TargetProject;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 实体编辑：在dravedor/的副本上以sys为编辑层（副本中加上sys层的源码目录及got/Ids.xml），
 * 保存的新实体写入其XML文件、id取自id生成器，新报表得到其包中的Java类；同步、删除生效；主菜单顺序保存后读回。
 */
class EntityManagerImplTest {

	@TempDir
	Path tmp;

	/**
	 * This is the sys layer's model/got directory inside the copy; entity files, Ids.xml and the
	 * sibling resource folder are all resolved from it.
	 */
	private File gotDir;

	private EntityManager entityManager;

	@BeforeEach
	void startDesigner() throws Exception {
		File dravedorDir = tmp.resolve("dravedor").toFile();
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		new File(dravedorDir, "Project/Server/LayerProject/layer_sys").mkdirs();
		gotDir = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/sys/model/got");
		// Ids.xml holds one counter per entity type. Saving an enum without an id takes Enum's
		// next value, 10000002, and the file must then read 10000003, as the first test asserts.
		FileUtils.write(new File(gotDir, "Ids.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Ids>\n"
				+ "  <Id type=\"Enum\" next=\"10000002\"/>\n  <Id type=\"Menu\" next=\"60000002\"/>\n  <Id type=\"Report\" next=\"73000003\"/>\n</Ids>\n", StandardCharsets.UTF_8);
		DesignerServer.start(dravedorDir);
		// The edit layer must be switched before saving, because saved entities are stamped with
		// it: createdLayer and modifiedLayer both read sys.
		ObjectContainer.getInstance(DesignerContextSwitcher.class).switchEditLayer("sys", "admin");
		entityManager = ObjectContainer.getInstance(EntityManager.class);
	}

	private final String g3Dir = System.getProperty("g3.dir");

	@AfterEach
	void stopDesigner() {
		DesignerServer.stop();
		if (g3Dir == null) {
			System.clearProperty("g3.dir");
		} else {
			System.setProperty("g3.dir", g3Dir);
		}
	}

	/**
	 * PRIORITY carries no id attribute, so the id must come from the generator. Its Label value is
	 * the text that the sync test replaces.
	 */
	private static final String PRIORITY = "<Enum name=\"Priority\"><Properties><Property><Name>Label</Name><Value>优先级</Value></Property>"
			+ "</Properties><EnumItem id=\"1\" name=\"Low\"/></Enum>";

	/**
	 * Each call parses the file again from disk, so assertions see what was actually written
	 * rather than any in-memory model.
	 */
	private Element read(File file) throws Exception {
		return new SAXReader().read(file).getRootElement();
	}

	@Test
	void savedEntityIsWrittenToItsFileWithAGeneratedId() throws Exception {
		// On success saveEntity returns the string "true", not a boolean, and the sync and delete
		// calls do the same.
		assertEquals("true", entityManager.saveEntity(PRIORITY));

		// The file path follows from the entity's type and name: an Enum named Priority lands in
		// datadictionary/enums/Priority.xml.
		File enumFile = new File(gotDir, "datadictionary/enums/Priority.xml");
		Element saved = read(enumFile);
		assertEquals("10000002", saved.attributeValue("id"));
		assertEquals("sys", saved.attributeValue("createdLayer"));
		assertEquals("sys", saved.attributeValue("modifiedLayer"));
		assertEquals("10000003", ((Element) read(new File(gotDir, "Ids.xml")).selectSingleNode("Id[@type='Enum']")).attributeValue("next"));
		// GOTManager resolves the new id right after the save, so saving also updates the loaded
		// model.
		assertEquals("Priority", ObjectContainer.getInstance(GOTManager.class).getEntity("10000002").attributeValue("name"));
	}

	@Test
	void savedReportGetsItsJavaClassInItsPackage() throws Exception {
		assertEquals("true", entityManager.saveEntity("<Report name=\"Sales\"/>"));
		// SERVER_PATH_JAVA is joined by plain concatenation. The path segments
		// layers/sys/reports/Sales mirror the package name asserted below.
		File javaFile = new File(TargetProject.SERVER_PATH_JAVA + "layers/sys/reports/Sales/Report_Sales.java");
		assertTrue(FileUtils.readFileToString(javaFile, StandardCharsets.UTF_8)
				.startsWith("package dravedor.erp.layers.sys.reports.Sales;"));
	}

	@Test
	void syncAndDeleteTakeEffect() throws Exception {
		entityManager.saveEntity(PRIORITY);
		File enumFile = new File(gotDir, "datadictionary/enums/Priority.xml");
		// The edited XML comes from the saved file, so it already carries the generated id
		// 10000002; only the label text differs.
		String synced = read(enumFile).asXML().replace("优先级", "紧急程度");

		assertEquals("true", entityManager.syncEntity(synced));
		assertTrue(FileUtils.readFileToString(enumFile, StandardCharsets.UTF_8).contains("紧急程度"));
		assertEquals("紧急程度", ObjectContainer.getInstance(GOTManager.class).getEntity("10000002")
				.selectSingleNode("Properties/Property[Name='Label']/Value").getText());

		// Deleting with that same XML removes both the file and the id lookup.
		assertEquals("true", entityManager.deleteEntity(synced));
		assertFalse(enumFile.exists());
		assertNull(ObjectContainer.getInstance(GOTManager.class).getEntity("10000002"));
	}

	@Test
	void menuOrderIsSavedAndReadBack() {
		// Two ids are saved, but getMenuOrder returns only the first one.
		entityManager.saveMenuOrder(Arrays.asList("60000001", "60009999"));
		// The menu file goes to sys/model/resource, beside the got folder.
		assertTrue(new File(gotDir.getParentFile(), "resource/MainMenu.xml").exists());
		assertEquals(Collections.singletonList("60000001"), entityManager.getMenuOrder());
	}
}
