/*
 * Tests the designer server lifecycle against a fresh copy of the dravedor directory in a JUnit
 * temp folder, so file edits do not touch the source tree. Each test starts DesignerServer.
 * stopDesigner stops it if the static status is still started, and restores g3.dir to the value it
 * had when the test instance was created. The tests check GOTManager contents and the static
 * RefGOT error list.
 */
package dravedor.designer.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.got.GOTManager;
import dravedor.designer.got.ref.RefGOT;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 设计器服务端：在dravedor/的副本上启动，载入sys层的GOT模型；重新载入时引用一致性检查报告故意改坏的引用；停止后模型清空。
 */
class DesignerServerTest {

	@TempDir
	Path tmp;

	private File dravedorDir;

	@BeforeEach
	void copyDravedorDir() throws IOException {
		dravedorDir = tmp.resolve("dravedor").toFile();
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
	}

	/**
	 * Read when the test instance is created, before start, so stopDesigner can put back the
	 * earlier value, or clear the property if there was none.
	 */
	private final String g3Dir = System.getProperty("g3.dir");

	@AfterEach
	void stopDesigner() {
		if ("started".equals(DesignerServer.status)) {
			DesignerServer.stop();
		}
		if (g3Dir == null) {
			System.clearProperty("g3.dir");
		} else {
			System.setProperty("g3.dir", g3Dir);
		}
	}

	@Test
	void startLoadsTheSysLayerModelAndStopEndsIt() {
		DesignerServer.start(dravedorDir);
		assertEquals("started", DesignerServer.status);
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		assertFalse(gotManager.isSafeMode(), () -> gotManager.getModelErrors().toString());
		// These counts match the sys layer fixture under dravedor: 2 Table entities and 10
		// entities in all.
		assertEquals(2, gotManager.getEntitys(EntityType.Table).size());
		assertEquals("Currency", gotManager.getEntity("30000001").attributeValue("name"));
		assertEquals("60000001", gotManager.getEntityByName(EntityType.Menu, "SysMain").attributeValue("id"));
		assertEquals(10, gotManager.getEntitys().size());
		assertFalse(RefGOT.getRefEntities().isEmpty());
		assertTrue(RefGOT.refErrorNodes.isEmpty(), () -> RefGOT.refErrorNodes.toString());

		DesignerServer.stop();
		assertEquals("notStarted", DesignerServer.status);
		assertTrue(gotManager.getEntitys().isEmpty());
		// Stopping also removes the GOTManager from ObjectContainer, while the reference held by
		// the test is left empty.
		assertNull(ObjectContainer.getInstance(GOTManager.class));
	}

	@Test
	void reloadGOTReportsABrokenReference() throws IOException {
		DesignerServer.start(dravedorDir);
		// 数据类型CurrencyCode的FormLookup引用窗体40000001（Currency），值改为另一个名称
		File dataTypeFile = new File(dravedorDir,
				"Project/Server/DravedorERP/WEB-INF/layers/sys/model/got/datadictionary/datatypes/CurrencyCode.xml");
		String dataType = FileUtils.readFileToString(dataTypeFile, StandardCharsets.UTF_8);
		// The replaced text must appear literally in the file; otherwise nothing changes and the
		// single-error assertion below fails.
		FileUtils.write(dataTypeFile, dataType.replace("<Name>FormLookup</Name><Value>Currency</Value>",
				"<Name>FormLookup</Name><Value>Currencies</Value>"), StandardCharsets.UTF_8);

		DesignerServer.reloadGOT();
		assertEquals("started", DesignerServer.status);
		assertEquals(1, RefGOT.refErrorNodes.size());
		String error = RefGOT.refErrorNodes.get(0).toString();
		assertTrue(error.startsWith("Entity,20000001,"), error);
		assertTrue(error.contains("FormLookup") && error.contains("40000001") && error.contains("PropertyValueMismatching"), error);
	}
}
