/*
 * Runs the solution service on a fresh copy of the dravedor directory for each test, with an app
 * layer above sys and a demo solution written into it. Both the create and the pack case must fail
 * with the signing message and leave no change behind. Setup writes the layer and solution
 * descriptors before it starts the designer server. Teardown stops the server and puts g3.dir back
 * as it was when the test instance was built.
 */
package dravedor.gdt.actions.layer.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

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
 * 旧一代的"创建方案"和"打包方案"：对话框确定之后，CreateSolutionAction/PackSolutionAction.widgetSelected调用的
 * SolutionService，在dravedor/副本的sys层之上加方案层app（当前层）。方案定义文件的签名私钥是占位串，
 * 两者都停在签名这一步，给出代码自己的提示（动作把它显示在错误对话框里）。
 */
class SolutionActionsTest {

	@TempDir
	Path tmp;

	private final String g3Dir = System.getProperty("g3.dir");

	private File layersRoot;

	@BeforeEach
	void startDesigner() throws IOException {
		File dravedorDir = tmp.resolve("dravedor").toFile();
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		layersRoot = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers");
		// Naming sys as the lower layer puts app directly above the copied sys layer.
		FileUtils.write(new File(layersRoot, "app/Layer.xml"), "<layer><name>app</name><lowerLayer>sys</lowerLayer>"
				+ "<enableSpec>false</enableSpec><frameworkVersion>3.0.18</frameworkVersion></layer>", StandardCharsets.UTF_8);
		// The same solution descriptor is written twice, once into the solution directory and once
		// into its model directory. binary/lib is created empty.
		String application = "<solution><id>D3E0</id><name>demo</name><desc>演示</desc><version>1.0.0</version>"
				+ "<solutionClass>demo.layers.app.core.Application</solutionClass></solution>";
		FileUtils.write(new File(layersRoot, "app/demo/Application.xml"), application, StandardCharsets.UTF_8);
		FileUtils.write(new File(layersRoot, "app/demo/model/Application.xml"), application, StandardCharsets.UTF_8);
		FileUtils.forceMkdir(new File(layersRoot, "app/demo/binary/lib"));
		// The server is started only after the files are written, so the tree it is given already
		// holds the app layer and the demo solution.
		DesignerServer.start(dravedorDir);
	}

	@AfterEach
	void stopDesigner() {
		DesignerServer.stop();
		// Restoring the earlier value, or clearing it, keeps a g3.dir set during this test from
		// reaching later tests in the same JVM.
		if (g3Dir == null) {
			System.clearProperty("g3.dir");
		} else {
			System.setProperty("g3.dir", g3Dir);
		}
	}

	@Test
	void createStopsAtSigningAndLeavesNoSolutionDir() {
		ERPException e = assertThrows(ERPException.class,
				() -> ObjectContainer.getInstance(SolutionService.class).createSolution("crm", ""));
		assertEquals("对方案定义文件进行数字签名时出现错误！", e.getMessage());
		// A failed create must not leave a partly built app/crm directory behind.
		assertFalse(new File(layersRoot, "app/crm").exists());
	}

	@Test
	void packRedefinesWithTheVersionAndStopsAtSigning() throws IOException {
		File definition = new File(layersRoot, "app/demo/Application.xml");
		String before = FileUtils.readFileToString(definition, StandardCharsets.UTF_8);
		ERPException e = assertThrows(ERPException.class,
				() -> ObjectContainer.getInstance(SolutionService.class).packSolution("demo", "20261217"));
		assertEquals("对方案定义文件进行数字签名时出现错误！", e.getMessage());
		// After the failed pack, the definition file must be unchanged and no BakProject/demo.app
		// archive may exist.
		assertEquals(before, FileUtils.readFileToString(definition, StandardCharsets.UTF_8));
		assertFalse(new File(tmp.toFile(), "dravedor/BakProject/demo.app").exists());
	}
}
