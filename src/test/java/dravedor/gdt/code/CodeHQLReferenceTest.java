/*
 * Checks CodeHQLManager outside the workbench. Its reference map stays empty because the initial
 * scan never runs. Its private layerXmlCheck, reached by reflection, marks an entity XML whose
 * file name differs from its entity's name. Two copies of the sys layer's Currency.xml, named
 * Currency.xml and Currencies.xml, are passed in as MarkedFile proxies that record marker
 * deletions and creations.
 */
package dravedor.gdt.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.gdt.util.Dravedor;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 表的引用索引CodeHQLManager：初始扫描（Eclipse的Job）结束前索引为空；层的实体XML变化时，
 * 文件名与实体节点的name不一致的文件被标记（用到表的文件重新检查见HqlCheckTest）。
 */
class CodeHQLReferenceTest {

	@TempDir
	Path tmp;

	@Test
	void indexIsEmptyUntilTheWorkbenchScanFinishes() {
		// 初始扫描是Eclipse的Job，工作台之外不会运行
		assertTrue(CodeHQLManager.getReferences().isEmpty());
	}

	@Test
	void anEntityFileNamedOtherThanItsEntityIsMarked() throws Exception {
		// 实体XML的监听取得工作空间的IFile之后的一步
		Method layerXmlCheck = CodeHQLManager.class.getDeclaredMethod("layerXmlCheck", IFile.class);
		// The method is private, so it is made accessible. It is invoked with a null target
		// because it is static.
		layerXmlCheck.setAccessible(true);
		File tables = tmp.resolve("tables").toFile();
		String currency = FileUtils.readFileToString(new File(
				"dravedor/Project/Server/DravedorERP/WEB-INF/layers/sys/model/got/datadictionary/tables/Currency.xml"),
				StandardCharsets.UTF_8);
		FileUtils.write(new File(tables, "Currency.xml"), currency, StandardCharsets.UTF_8);
		// Both copies have the same content, so the only difference between them is the file name.
		FileUtils.write(new File(tables, "Currencies.xml"), currency, StandardCharsets.UTF_8);

		MarkedFile matching = new MarkedFile(new File(tables, "Currency.xml"));
		layerXmlCheck.invoke(null, matching.file);
		// XML markers are deleted even for a matching file, so a stale marker disappears once the
		// name agrees.
		assertEquals(Arrays.asList(Dravedor.XML_MARKER_ID), matching.deleted);
		assertTrue(matching.markers.isEmpty());

		MarkedFile misnamed = new MarkedFile(new File(tables, "Currencies.xml"));
		layerXmlCheck.invoke(null, misnamed.file);
		assertEquals(Arrays.asList(Dravedor.XML_MARKER_ID), misnamed.deleted);
		assertEquals(1, misnamed.markers.size());
		Map<String, Object> marker = misnamed.markers.get(0);
		assertEquals(Dravedor.XML_MARKER_ID, marker.get("type"));
		assertEquals("文件名与实体节点的name属性值不一致", marker.get(IMarker.MESSAGE));
		// 标记在实体节点name属性的值上
		int start = currency.indexOf("name=\"Currency\"") + "name=\"".length();
		assertEquals(start, marker.get(IMarker.CHAR_START));
		assertEquals(start + "Currency".length(), marker.get(IMarker.CHAR_END));
	}
}
