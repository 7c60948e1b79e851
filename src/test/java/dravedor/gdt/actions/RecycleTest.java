package dravedor.gdt.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.extension.RecycleExtensionAction;
import dravedor.gdt.actions.solution.RecycleSolutionAction;

import info.dravedor.got.database.Database;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 销毁应用：在dravedor/的副本（target/下）及dravedor_demo库中放一个应用demo及其两张表。Tomcat端口被占用时
 * 销毁被拒绝且不改动任何东西；端口空闲时recycleApp改写.classpath/.project后停在第一个Eclipse步骤
 * （Display刷新工程、用户库），其后的步骤（删表、删目录）经动作的私有方法走完。
 */
class RecycleTest {

	private static final String URL = "jdbc:mysql://127.0.0.1:3306/dravedor_demo?useUnicode=true&characterEncoding=UTF-8";
	private static final String[] TABLES = { "demo_sales$Order", "demo_sales$Line" };

	private final String g3Dir = System.getProperty("g3.dir");
	private File dravedorDir;
	private File solutionDir;
	private File layerProject;
	private File providedLib;

	@BeforeEach
	void prepare() throws Exception {
		dravedorDir = new File("target/recycle-test").getAbsoluteFile();
		FileUtils.deleteDirectory(dravedorDir);
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		File layersRoot = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers");
		writeLayer(layersRoot, "ent", "sys");
		writeLayer(layersRoot, "app", "ent");
		solutionDir = new File(layersRoot, "app/demo");
		write(new File(solutionDir, "Application.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<solution>\n"
				+ "  <id>8F1618FF-8B86-D011-B52D-00C06FC868FE</id>\n  <name>demo</name>\n  <desc>演示应用</desc>\n"
				+ "  <version>1.0.0</version>\n  <frameworkVersion>3.0.18</frameworkVersion>\n"
				+ "  <solutionClass>dravedor.DemoSolution</solutionClass>\n  <signature>PLACEHOLDER</signature>\n"
				+ "  <layerDependencies>\n    <layerDependency><layer>ent</layer><version>1.0.0</version></layerDependency>\n"
				+ "  </layerDependencies>\n  <gotDependencies/>\n</solution>\n");
		for (String table : new String[] { "demo.sales.Order", "demo.sales.Line" }) {
			write(new File(solutionDir, "model/got/datadictionary/tables/" + table + ".xml"), "<Table name=\"" + table
					+ "\" createdLayer=\"app\" modifiedLayer=\"app\"/>");
		}
		new File(solutionDir, "binary/classes").mkdirs();
		layerProject = new File(dravedorDir, "Project/Server/LayerProject");
		write(new File(layerProject, "app_demo/demo/layers/app/Demo.java"), "package demo.layers.app;\nclass Demo {}\n");
		write(new File(layerProject, ".classpath"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n"
				+ "\t<classpathentry kind=\"src\" path=\"src\"/>\n\t<classpathentry kind=\"src\" path=\"app_demo\"/>\n"
				+ "\t<classpathentry kind=\"con\" path=\"org.eclipse.jdt.USER_LIBRARY/app_demo\"/>\n</classpath>\n");
		write(new File(layerProject, ".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription>\n"
				+ "\t<name>LayerProject</name>\n\t<linkedResources>\n\t\t<link><name>app_demo_classes</name><type>2</type>"
				+ "<location>x</location></link>\n\t\t<link><name>sys_classes</name><type>2</type><location>y</location></link>\n"
				+ "\t</linkedResources>\n</projectDescription>\n");
		providedLib = new File(layerProject, "provided_lib/app/demo");
		providedLib.mkdirs();
		System.setProperty("g3.dir", dravedorDir.getAbsolutePath());
		FrameworkManager.registerObjects();
		try (Connection c = DriverManager.getConnection(URL, "dravedor", "dravedor"); Statement s = c.createStatement()) {
			for (String table : TABLES) {
				s.execute("CREATE TABLE IF NOT EXISTS `" + table + "` (id INT PRIMARY KEY)");
			}
		}
	}

	@AfterEach
	void cleanUp() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "dravedor", "dravedor"); Statement s = c.createStatement()) {
			for (String table : TABLES) {
				s.execute("DROP TABLE IF EXISTS `" + table + "`");
			}
		}
		ObjectContainer.clear(ObjectContainer.class.getName());
		if (g3Dir == null) {
			System.clearProperty("g3.dir");
		} else {
			System.setProperty("g3.dir", g3Dir);
		}
	}

	@Test
	void recyclingIsRefusedWhileTomcatsPortIsInUse() throws Exception {
		String classpath = read(new File(layerProject, ".classpath"));
		try (ServerSocket tomcat = new ServerSocket(0)) {
			File serverXml = new File(dravedorDir, "Tomcat/conf/server.xml");
			write(serverXml, read(serverXml).replace("port=\"8080\"", "port=\"" + tomcat.getLocalPort() + "\""));
			Throwable refused = assertThrows(InvocationTargetException.class,
					() -> method("recycleApp", String.class).invoke(new RecycleSolutionAction(), "demo")).getCause();
			assertEquals("Tomcat正在运行，请先关闭。", refused.getMessage());
		}
		assertEquals(classpath, read(new File(layerProject, ".classpath")));
		assertTrue(new File(layerProject, "app_demo").isDirectory());
		assertTrue(solutionDir.isDirectory());
		assertTrue(providedLib.isDirectory());
		assertEquals(2, existingTables());
	}

	@Test
	void recyclingDropsTheTablesAndRemovesTheFolders() throws Exception {
		File serverXml = new File(dravedorDir, "Tomcat/conf/server.xml");
		int freePort;
		try (ServerSocket probe = new ServerSocket(0)) {
			freePort = probe.getLocalPort();
		}
		write(serverXml, read(serverXml).replace("port=\"8080\"", "port=\"" + freePort + "\""));
		RecycleSolutionAction action = new RecycleSolutionAction();
		// recycleApp改写.classpath、.project，然后在Eclipse工作台步骤（Display刷新LayerProject，JDT用户库）处失败
		Throwable eclipseOnly = assertThrows(InvocationTargetException.class,
				() -> method("recycleApp", String.class).invoke(action, "demo")).getCause();
		assertTrue(eclipseOnly.getStackTrace()[0].getClassName().startsWith("org.eclipse."), eclipseOnly.toString());
		String classpath = read(new File(layerProject, ".classpath"));
		assertFalse(classpath.contains("app_demo"), classpath);
		assertTrue(classpath.contains("path=\"src\""), classpath);
		String project = read(new File(layerProject, ".project"));
		assertFalse(project.contains("app_demo_classes"), project);
		assertTrue(project.contains("sys_classes"), project);

		// 其后：删表（表名由实体文件名经getNodeDBName得出），删应用目录
		Database database = (Database) method("getDatabase").invoke(action);
		try {
			for (File tableFile : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("demo")
					.getEntityFiles(EntityType.Table).values()) {
				database.dropTable((String) method("getNodeDBName", String.class).invoke(action,
						tableFile.getName().replace(".xml", "")));
			}
		} finally {
			database.close();
		}
		assertEquals(0, existingTables());
		File appFile = ObjectContainer.getInstance(SolutionLocator.class).getSolutionFile("demo");
		// 删除后的Display刷新在Eclipse外失败
		try {
			method("recycleRefreshDeleteFile", File[].class).invoke(action, (Object) new File[] { solutionDir, appFile });
		} catch (InvocationTargetException refresh) {
		}
		assertFalse(solutionDir.exists());
	}

	@Test
	void recyclingAnExtensionIsRefusedWhileTomcatsPortIsInUse() throws Exception {
		String classpath = read(new File(layerProject, ".classpath"));
		try (ServerSocket tomcat = new ServerSocket(0)) {
			File serverXml = new File(dravedorDir, "Tomcat/conf/server.xml");
			write(serverXml, read(serverXml).replace("port=\"8080\"", "port=\"" + tomcat.getLocalPort() + "\""));
			Method recycleExt = RecycleExtensionAction.class.getDeclaredMethod("recycleExt", String.class);
			recycleExt.setAccessible(true);
			Throwable refused = assertThrows(InvocationTargetException.class,
					() -> recycleExt.invoke(new RecycleExtensionAction(), "demo")).getCause();
			assertEquals("Tomcat正在运行，请先关闭。", refused.getMessage());
		}
		assertEquals(classpath, read(new File(layerProject, ".classpath")));
	}

	private static Method method(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		Method method = RecycleSolutionAction.class.getDeclaredMethod(name, parameterTypes);
		method.setAccessible(true);
		return method;
	}

	private static int existingTables() throws Exception {
		int count = 0;
		try (Connection c = DriverManager.getConnection(URL, "dravedor", "dravedor")) {
			for (String table : TABLES) {
				try (ResultSet rs = c.getMetaData().getTables("dravedor_demo", null, table, null)) {
					count += rs.next() ? 1 : 0;
				}
			}
		}
		return count;
	}

	private static void writeLayer(File layersRoot, String layer, String lowerLayer) throws IOException {
		File layerDir = new File(layersRoot, layer);
		new File(layerDir, "model/got").mkdirs();
		new File(layerDir, "binary/classes").mkdirs();
		write(new File(layerDir, "Layer.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<layer>\n  <name>" + layer
				+ "</name>\n  <version>1.0.0</version>\n  <lowerLayer>" + lowerLayer + "</lowerLayer>\n"
				+ "  <enableSpec>false</enableSpec>\n  <frameworkVersion>3.0.18</frameworkVersion>\n</layer>\n");
	}

	private static String read(File file) throws IOException {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws IOException {
		FileUtils.write(file, text, StandardCharsets.UTF_8);
	}
}
