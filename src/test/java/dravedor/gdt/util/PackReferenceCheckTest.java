/*
 * Copies the dravedor tree into a JUnit temporary directory and breaks three references in the
 * copied CurrencyCode data type by plain string replacement. It then points the g3.dir system
 * property at the copy, registers framework objects and runs PackReferenceCheck.checkLayer. The
 * expected string fixes both the number of errors and their order. The finally block restores
 * g3.dir and clears the ObjectContainer, so later tests in the same JVM start from the earlier
 * state.
 */
package dravedor.gdt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 打包前的引用检查：dravedor/的副本中sys层的数据类型CurrencyCode改坏三处引用（非法的实体id、不存在的实体、不存在的内部节点），
 * 层的检查各报一个错误，其余引用无误。
 */
class PackReferenceCheckTest {

	@TempDir
	Path tmp;

	@Test
	void checkLayerReportsEachBrokenReference() throws Exception {
		// Kept so finally can put the old value back, or clear the property when it was unset.
		String g3Dir = System.getProperty("g3.dir");
		File dravedorDir = tmp.resolve("dravedor").toFile();
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		File dataTypeFile = new File(dravedorDir,
				"Project/Server/DravedorERP/WEB-INF/layers/sys/model/got/datadictionary/datatypes/CurrencyCode.xml");
		// Each replace acts only if its exact text is in the file; if the XML is reformatted, a
		// replace changes nothing and fewer errors are reported.
		FileUtils.write(dataTypeFile, FileUtils.readFileToString(dataTypeFile, StandardCharsets.UTF_8)
				.replace("<Property refentityid=\"40000001\"><Name>FormLookup", "<Property refentityid=\"99000001\"><Name>FormLookup")
				.replace("<Property refentityid=\"30000001\"><Name>Table", "<Property refentityid=\"30000009\"><Name>Table")
				.replace("refinnerid=\"3\"><Name>Field", "refinnerid=\"99\"><Name>Field"), StandardCharsets.UTF_8);
		System.setProperty("g3.dir", dravedorDir.getAbsolutePath());
		try {
			FrameworkManager.registerObjects();

			List<String> errors = new ArrayList<String>();
			for (RelationError error : new PackReferenceCheck().checkLayer()) {
				// Each error becomes property name, a colon and description, so both the message
				// text and the list order take part in the comparison.
				errors.add(error.getProperty().getName() + ":" + error.getDescription());
			}
			assertEquals("[FormLookup:RefEntityId的非法, Table:引用的实体节点不存在, Field:引用的内部节点不存在]", errors.toString());
		} finally {
			ObjectContainer.clear(ObjectContainer.class.getName());
			if (g3Dir == null) {
				System.clearProperty("g3.dir");
			} else {
				System.setProperty("g3.dir", g3Dir);
			}
		}
	}
}
