/*
 * Drives a small AbstractPackLayer subclass through one successful pack and one failing pack
 * inside an embedded Eclipse host whose install directory's parent is the base path. TestPackLayer
 * supplies the build properties and overrides the hooks the pack uses for the descriptor, the
 * lower-layer jars and extra classes. Version 1.2.0 is packed first and its archive is inspected.
 * Then Layer.java is broken and 1.3.0 is packed to check the failure exception and its build log.
 */
package dravedor.gdt.ant;

import dravedor.gdt.EclipseHost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.gdt.ProjectConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AbstractPackLayer的规则：先以新版本重写描述文件，再收集下层jar、补充资源，执行该打包类型的构建文件，
 * 包中含描述文件、model及binary/classes；编译失败时抛出带构建日志的AntBuildFailException。
 * 基础目录为Eclipse安装目录的上级(以内嵌的Equinox代替Eclipse)。
 */
class AbstractPackLayerTest {

	@TempDir
	Path tmp;

	/** 打包tst层，描述文件只写版本号 */
	static class TestPackLayer extends AbstractPackLayer {
		/**
		 * Target archive path. pack() hands it to the build and returns it unchanged.
		 */
		private final File packFile;
		/**
		 * Records whether the directory passed to addLowerLayerLib existed, and the test expects
		 * true.
		 */
		boolean lowerLibsAdded;

		TestPackLayer(String version, File packFile) throws Exception {
			this.layerName = "tst";
			this.layerVersion = version;
			// layerName and layerVersion are set before initBuildModel, and the Pedestal pack type
			// is chosen here.
			this.initBuildModel(PackType.Pedestal);
			this.packFile = packFile;
		}

		@Override
		public File pack() throws Exception {
			// Every property is set before exeBuild. The base path comes from ProjectConstants,
			// which resolves to tmp/base here because the host is installed at base/Eclipse.
			setPropertyValue("project.dir", ProjectConstants.getBasePath().getAbsolutePath());
			setPropertyValue("layer.name", layerName);
			setPropertyValue("package.version", layerVersion);
			setPropertyValue("package.file", packFile.getAbsolutePath());
			exeBuild();
			return packFile;
		}

		@Override
		protected void updateLayerInfoFile() {
			try {
				// Writes only the name and the version. The archive check for
				// <version>1.2.0</version> depends on this rewrite.
				FileUtils.writeStringToFile(new File(ProjectConstants.getBasePath(),
						"Project/Server/DravedorERP/WEB-INF/layers/tst/Layer.xml"),
						"<layer><name>tst</name><version>" + layerVersion + "</version></layer>", "UTF-8");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		protected void addLowerLayerLib(File libDir) {
			lowerLibsAdded = libDir.isDirectory();
		}

		@Override
		protected void completionClassesDir(File buildClasses) {
			try {
				// Adds tst.properties, which the test expects under binary/classes in the archive.
				FileUtils.writeStringToFile(new File(buildClasses, "tst.properties"), "a=1", "UTF-8");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	void packsDescriptorModelAndClassesOrFailsWithTheBuildLog() throws Exception {
		File base = tmp.resolve("base").toFile();
		// The Eclipse directory must exist before EclipseHost is opened on it.
		new File(base, "Eclipse").mkdirs();
		File layerDir = new File(base, "Project/Server/DravedorERP/WEB-INF/layers/tst");
		// This model file must come out in the archive as model/got/forms/F.xml.
		FileUtils.writeStringToFile(new File(layerDir, "model/got/forms/F.xml"), "<form id=\"f\"/>", "UTF-8");
		// This source under LayerProject/layer_tst is compiled by the build, and its class must
		// appear under binary/classes.
		File source = new File(base, "Project/Server/LayerProject/layer_tst/dravedor/erp/layers/tst/core/Layer.java");
		FileUtils.writeStringToFile(source, "package dravedor.erp.layers.tst.core; public class Layer {}", "UTF-8");

		try (EclipseHost eclipse = new EclipseHost(new File(base, "Eclipse"), tmp.resolve("configuration"))) {
			File packFile = new File(base, "BakProject/layer_tst_1.2.0.lyr");
			TestPackLayer packLayer = new TestPackLayer("1.2.0", packFile);
			assertEquals(packFile, packLayer.pack());
			assertTrue(packLayer.lowerLibsAdded);
			try (ZipFile zip = new ZipFile(packFile)) {
				assertTrue(IOUtils.toString(zip.getInputStream(zip.getEntry("Layer.xml")), StandardCharsets.UTF_8)
						.contains("<version>1.2.0</version>"));
				assertTrue(zip.getEntry("model/got/forms/F.xml") != null);
				assertTrue(zip.getEntry("binary/classes/dravedor/erp/layers/tst/core/Layer.class") != null);
				assertTrue(zip.getEntry("binary/classes/tst.properties") != null);
			}
			// The temp directory still exists after the pack.
			assertTrue(packLayer.getTempDir().isDirectory());

			// The statement `int x = ;` does not compile, which makes the 1.3.0 build fail.
			FileUtils.writeStringToFile(source, "package dravedor.erp.layers.tst.core; public class Layer { int x = ; }",
					"UTF-8");
			File failedFile = new File(base, "BakProject/layer_tst_1.3.0.lyr");
			AntBuildFailException e = assertThrows(AntBuildFailException.class,
					() -> new TestPackLayer("1.3.0", failedFile).pack());
			assertTrue(e.getBuildLog().contains("Layer.java"), e.getBuildLog());
			// A failed build must not leave an archive at the target path.
			assertFalse(failedFile.exists());
		}
	}
}
