/*
 * Copies the dravedor tree into a temporary directory and adds an app layer directly above sys,
 * holding a source-deployed solution called demo. It then starts the designer on that copy and
 * asks the container's SolutionSerializer to pack demo into a target directory. The test checks
 * only the sorted entry names of the resulting demo.app archive. The teardown stops the designer
 * and puts g3.dir back to the value captured when the test instance was built.
 */
package dravedor.designer.core.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 方案打包：dravedor/副本的sys层之上加方案层及源码形式部署的方案demo，SolutionSerializerImpl把它打包为demo.app，
 * 包内为模型包model/demo.got及binary下的demo.jar与lib。
 */
class SolutionSerializerImplTest {

	/**
	 * JUnit makes a fresh directory for each test and removes it afterwards, so the copied tree
	 * and the packed output stay out of the working copy.
	 */
	@TempDir
	Path tmp;

	private final String g3Dir = System.getProperty("g3.dir");

	@AfterEach
	void stopDesigner() {
		DesignerServer.stop();
		// A null capture means the property was unset beforehand; System.setProperty throws
		// NullPointerException for a null value, so that case clears the property instead.
		if (g3Dir == null) {
			System.clearProperty("g3.dir");
		} else {
			System.setProperty("g3.dir", g3Dir);
		}
	}

	@Test
	void solutionIsPackedToItsAppFile() throws IOException {
		File dravedorDir = tmp.resolve("dravedor").toFile();
		// The source path is relative, so it resolves against the process working directory.
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		File layersRoot = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers");
		// A lowerLayer of sys places app directly above sys in the copy's layer chain.
		FileUtils.write(new File(layersRoot, "app/Layer.xml"), "<layer><name>app</name><lowerLayer>sys</lowerLayer>"
				+ "<enableSpec>false</enableSpec><frameworkVersion>3.0.18</frameworkVersion></layer>", StandardCharsets.UTF_8);
		// The folder name matches the name later passed to packSolution.
		File solutionDir = new File(layersRoot, "app/demo");
		String application = "<solution><id>D3E0</id><name>demo</name><desc>演示</desc><version>1.0.0</version>"
				+ "<solutionClass>demo.layers.app.core.Application</solutionClass></solution>";
		// The same descriptor is written at the solution root and under model/, yet the expected
		// entry list contains no Application.xml entry at all.
		FileUtils.write(new File(solutionDir, "Application.xml"), application, StandardCharsets.UTF_8);
		FileUtils.write(new File(solutionDir, "model/Application.xml"), application, StandardCharsets.UTF_8);
		FileUtils.write(new File(solutionDir, "model/got/datadictionary/enums/demo.Level.xml"),
				"<Enum id=\"demo.10000001\" name=\"demo.Level\" createdLayer=\"app\" modifiedLayer=\"app\"/>", StandardCharsets.UTF_8);
		// Both files hold plain text rather than real class or jar bytes, which is enough because
		// the test compares entry names only, never contents.
		FileUtils.write(new File(solutionDir, "binary/classes/demo/Demo.class"), "class", StandardCharsets.UTF_8);
		FileUtils.write(new File(solutionDir, "binary/lib/demo-lib.jar"), "jar", StandardCharsets.UTF_8);
		DesignerServer.start(dravedorDir);

		File target = tmp.resolve("target").toFile();
		// The test never creates target; the archive opened below shows that packSolution writes
		// target/demo.app itself.
		ObjectContainer.getInstance(SolutionSerializer.class).packSolution("demo", target);

		try (ZipFile app = new ZipFile(new File(target, "demo.app"))) {
			// Sorting makes the comparison independent of zip entry order, and directory entries
			// keep their trailing slash. So binary/classes/demo/Demo.class never appears by name,
			// only binary/demo.jar, while the lib jar stays under binary/lib/.
			List<String> entries = app.stream().map(entry -> entry.getName()).sorted().collect(Collectors.toList());
			assertEquals(Arrays.asList("binary/", "binary/demo.jar", "binary/lib/", "binary/lib/demo-lib.jar", "model/",
					"model/demo.got"), entries);
		}
	}
}
