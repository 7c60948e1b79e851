/*
 * Tests the recycle actions for a solution, an extension and a layer by calling their private
 * methods through reflection against target/recycle-test and the dravedor_demo MySQL database.
 * prepare rebuilds the copy before every test: it moves Tomcat's port, writes layer ent plus a
 * .classpath and .project that list the rc entries, points g3.dir at the copy, registers framework
 * objects and drops every table in TABLES. cleanUp drops them again, disposes any Display and
 * restores g3.dir. A recycle test builds its files and tables, runs the action up to its workbench
 * failure with untilTheWorkbench, and passes the four returned files to the files step through
 * afterTheWorkbench. It then checks the database, the folders and the re-resolved manager.
 */
package dravedor.gdt.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.gdt.actions.extension.RecycleExtensionAction;
import dravedor.gdt.actions.layer.RecycleLayerAction;
import dravedor.gdt.actions.solution.RecycleSolutionAction;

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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 销毁应用、扩展及层：在dravedor/的副本（target/下）中放应用rc、其扩展或层ent，开发账套（DataArea.xml的
 * dev_data_area，即dravedor_demo库）中放它们的rc_表。Tomcat端口被占用时销毁被拒绝且不改动任何东西；
 * 端口空闲时动作改写.classpath、.project后停在第一个Eclipse工作台步骤（Display刷新工程、JDT用户库），
 * 其后的部分（删源码、删表/列/索引、删目录）经动作的私有方法走完，又停在删除后的Display刷新处；
 * 动作最后的重新解析由测试接着调用。
 */
class RecycleTest {

	/**
	 * Every helper opens its own connection to this URL with the same credentials; nothing keeps a
	 * connection open between calls.
	 */
	private static final String URL = "jdbc:mysql://127.0.0.1:3306/dravedor_demo?useUnicode=true&characterEncoding=UTF-8";
	/**
	 * Every table any test may create; dropped before and after each test, so a failed assertion
	 * leaves none behind for the next one.
	 */
	private static final String[] TABLES = { "rc_sales$Order", "rc_sales$Line", "rc_sales$Note", "rc_Item" };
	/**
	 * Written into the copied server.xml; the refusal test binds it with a ServerSocket so the
	 * port looks like a running Tomcat.
	 */
	private static final int TOMCAT_PORT = 18301;

	/**
	 * Read when JUnit builds the instance for each test, before prepare overwrites the property,
	 * so cleanUp can restore the outside value.
	 */
	private final String g3Dir = System.getProperty("g3.dir");
	private File layersRoot;
	private File layerProject;

	@BeforeEach
	void prepare() throws Exception {
		File dravedorDir = new File("target/recycle-test").getAbsoluteFile();
		FileUtils.deleteDirectory(dravedorDir);
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		File serverXml = new File(dravedorDir, "Tomcat/conf/server.xml");
		// Replaces the literal port="8080" attribute in server.xml with TOMCAT_PORT.
		write(serverXml, read(serverXml).replace("port=\"8080\"", "port=\"" + TOMCAT_PORT + "\""));
		layersRoot = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers");
		// ent sits on sys in every test; writeSolution adds app on top of ent, and the extension
		// test adds ext on top of app.
		writeLayer("ent", "sys");
		layerProject = new File(dravedorDir, "Project/Server/LayerProject");
		// Seven entries: src, then a source folder and a user library for each of app_rc, ext_rc
		// and layer_ent. Recycling one target removes two of them, leaving five, which
		// untilTheWorkbench checks.
		write(new File(layerProject, ".classpath"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n"
				+ "\t<classpathentry kind=\"src\" path=\"src\"/>\n\t<classpathentry kind=\"src\" path=\"app_rc\"/>\n"
				+ "\t<classpathentry kind=\"con\" path=\"org.eclipse.jdt.USER_LIBRARY/app_rc\"/>\n"
				+ "\t<classpathentry kind=\"src\" path=\"ext_rc\"/>\n"
				+ "\t<classpathentry kind=\"con\" path=\"org.eclipse.jdt.USER_LIBRARY/ext_rc\"/>\n"
				+ "\t<classpathentry kind=\"src\" path=\"layer_ent\"/>\n"
				+ "\t<classpathentry kind=\"con\" path=\"org.eclipse.jdt.USER_LIBRARY/ent\"/>\n</classpath>\n");
		StringBuilder links = new StringBuilder();
		// Four links named with a _classes suffix. Removing one leaves three, so split("<link>")
		// gives 4 pieces.
		for (String link : new String[] { "app_rc", "ext_rc", "layer_ent", "layer_sys" }) {
			links.append("\t\t<link><name>" + link + "_classes</name><type>2</type><location>x</location></link>\n");
		}
		write(new File(layerProject, ".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription>\n"
				+ "\t<name>LayerProject</name>\n\t<linkedResources>\n" + links + "\t</linkedResources>\n</projectDescription>\n");
		// Set before registerObjects runs; cleanUp either restores the earlier value or clears the
		// property.
		System.setProperty("g3.dir", dravedorDir.getAbsolutePath());
		FrameworkManager.registerObjects();
		// Tables from an interrupted earlier run are removed before the test builds its own.
		execute(drop(TABLES));
	}

	@AfterEach
	void cleanUp() throws Exception {
		execute(drop(TABLES));
		// 有显示时（xvfb-run）动作的Display.getDefault()在测试线程上建了Display
		if (Display.getCurrent() != null) {
			Display.getCurrent().dispose();
		}
		// The container is cleared so the next test's prepare registers its objects again against
		// its own copy.
		ObjectContainer.clear(ObjectContainer.class.getName());
		if (g3Dir == null) {
			System.clearProperty("g3.dir");
		} else {
			System.setProperty("g3.dir", g3Dir);
		}
	}

	@Test
	void recyclingIsRefusedWhileTomcatsPortIsInUse() throws Exception {
		File solutionDir = writeSolution();
		execute("CREATE TABLE `rc_sales$Order` (RecId BIGINT PRIMARY KEY)");
		String classpath = read(new File(layerProject, ".classpath"));
		// The socket holds the port only inside this block; the refused call happens while it is
		// bound.
		try (ServerSocket tomcat = new ServerSocket(TOMCAT_PORT)) {
			// Reflection wraps the action's exception, so the refusal message is read from the
			// cause.
			Throwable refused = assertThrows(InvocationTargetException.class,
					() -> invoke(new RecycleSolutionAction(), "recycleApp", "rc")).getCause();
			assertEquals("Tomcat正在运行，请先关闭。", refused.getMessage());
		}
		// After the refusal nothing has changed: .classpath is unchanged, the solution folder
		// still exists and the table keeps its one column.
		assertEquals(classpath, read(new File(layerProject, ".classpath")));
		assertTrue(solutionDir.isDirectory());
		assertEquals("[RecId]", columns("rc_sales$Order").toString());
	}

	@Test
	void recyclingASolutionDropsItsTablesAndRemovesItsFoldersAndSources() throws Exception {
		File solutionDir = writeSolution();
		// 应用修改的下层表（不以应用名开头）不属于应用，被跳过，其后的表和目录照样销毁
		write(new File(solutionDir, "model/got/datadictionary/tables/Currency.xml"),
				"<Table name=\"Currency\" createdLayer=\"sys\" modifiedLayer=\"app\"/>");
		File sources = new File(layerProject, "app_rc/rc/layers/app/Rc.java");
		write(sources, "package rc.layers.app;\nclass Rc {}\n");
		// Only Order and Line exist in the database; the action has to drop exactly those two.
		execute("CREATE TABLE `rc_sales$Order` (RecId BIGINT PRIMARY KEY)", "CREATE TABLE `rc_sales$Line` (RecId BIGINT PRIMARY KEY)");
		RecycleSolutionAction action = new RecycleSolutionAction();
		// files holds the app_rc source folder, layers/app/rc, the file the solution locator
		// gives, and provided_lib/app/rc.
		File[] files = untilTheWorkbench(action, "recycleApp", "app_rc");

		afterTheWorkbench(action, "recycleAppFiles", "rc", files[0], files[1], files[2], files[3]);
		// The whole folder holding Rc.java is gone, not just the file.
		assertFalse(sources.getParentFile().exists());
		assertEquals(0, existingTables("rc_sales$Order", "rc_sales$Line"));
		assertFalse(solutionDir.exists());
		SolutionDefinitionManager solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		// Resolving again from disk shows rc no longer exists as a solution.
		solutions.resolveSolutions();
		assertFalse(solutions.solutionExists("rc"));
	}

	@Test
	void recyclingAnExtensionDropsWhatItAddedAndRestoresTheSolutionsIndexes() throws Exception {
		writeSolution();
		// ext sits on app here, so the solution and its extension stack on ent.
		writeLayer("ext", "app");
		File extensionDir = new File(layersRoot, "ext/rc");
		write(new File(extensionDir, "model/Extension.xml"), "<solutionExtension><solutionName>rc</solutionName>"
				+ "<version>1.0.1</version><frameworkVersion>3.0.18</frameworkVersion></solutionExtension>");
		new File(extensionDir, "model/resource").mkdirs();
		new File(extensionDir, "binary/classes").mkdirs();
		new File(extensionDir, "binary/lib").mkdirs();
		// 扩展在应用的表上加了列Note、索引NoteIdx，并给应用的索引CodeIdx加了一项；另建了表Note
		File tables = new File(extensionDir, "model/got/datadictionary/tables");
		// Column ownership: RecId and Code come from app, Name was made by app and changed by ext,
		// Note was made by ext. CodeIdx is app's index with the ext item Name added, and NoteIdx
		// belongs to ext. Recycling should drop Note and NoteIdx and take Name out of CodeIdx, but
		// keep the Name column.
		write(new File(tables, "rc.sales.Order.xml"), "<Table id=\"1\" name=\"rc.sales.Order\" createdLayer=\"app\" modifiedLayer=\"ext\">"
				+ "<TableFields>" + node("TableField", "RecId", "app", "app") + node("TableField", "Code", "app", "app")
				+ node("TableField", "Name", "app", "ext") + node("TableField", "Note", "ext", "ext") + "</TableFields>"
				+ "<TableIndexes><TableIndex id=\"1\" name=\"CodeIdx\" createdLayer=\"app\" modifiedLayer=\"ext\">"
				+ node("TableIndexItem", "Code", "app", "app") + node("TableIndexItem", "Name", "ext", "ext")
				+ "</TableIndex><TableIndex id=\"2\" name=\"NoteIdx\" createdLayer=\"ext\" modifiedLayer=\"ext\">"
				+ node("TableIndexItem", "Note", "ext", "ext") + "</TableIndex></TableIndexes></Table>");
		// A table created by ext alone, so it has to be dropped completely.
		write(new File(tables, "rc.sales.Note.xml"), "<Table id=\"2\" name=\"rc.sales.Note\" createdLayer=\"ext\" modifiedLayer=\"ext\"/>");
		File sources = new File(layerProject, "ext_rc/rc/layers/ext/Rc.java");
		write(sources, "package rc.layers.ext;\nclass Rc {}\n");
		// Before the recycle, indexes() would give [CodeIdx(Code,Name) unique, NoteIdx(Note),
		// PRIMARY(RecId) unique].
		execute("CREATE TABLE `rc_sales$Order` (RecId BIGINT PRIMARY KEY, Code VARCHAR(20), Name VARCHAR(60), Note VARCHAR(60))",
				"CREATE UNIQUE INDEX CodeIdx ON `rc_sales$Order` (Code, Name)", "CREATE INDEX NoteIdx ON `rc_sales$Order` (Note)",
				"CREATE TABLE `rc_sales$Note` (RecId BIGINT PRIMARY KEY)");
		RecycleExtensionAction action = new RecycleExtensionAction();
		File[] files = untilTheWorkbench(action, "recycleExt", "ext_rc");

		afterTheWorkbench(action, "recycleExtFiles", "rc", files[0], files[1], files[2], files[3]);
		assertFalse(sources.getParentFile().exists());
		// Columns come back in ordinal order, so the dropped Note is simply missing from the end.
		assertEquals("[RecId, Code, Name]", columns("rc_sales$Order").toString());
		// CodeIdx keeps its unique flag but shrinks to app's single item Code; NoteIdx is gone.
		assertEquals("[CodeIdx(Code) unique, PRIMARY(RecId) unique]", indexes("rc_sales$Order").toString());
		assertEquals(0, existingTables("rc_sales$Note"));
		assertFalse(extensionDir.exists());
		SolutionExtensionDefinitionManager extensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		extensions.resolveSolutionExtensions();
		// With the only extension recycled, resolving again finds none.
		assertTrue(extensions.getSolutionExtensions().isEmpty());
	}

	@Test
	void recyclingALayerDropsItsTablesAndRemovesItsFoldersAndSources() throws Exception {
		File layerDir = new File(layersRoot, "ent");
		write(new File(layerDir, "model/got/datadictionary/tables/rc_Item.xml"),
				"<Table name=\"rc_Item\" createdLayer=\"ent\" modifiedLayer=\"ent\"/>");
		File sources = new File(layerProject, "layer_ent/dravedor/erp/layers/ent/core/Layer.java");
		write(sources, "package dravedor.erp.layers.ent.core;\nclass Layer {}\n");
		execute("CREATE TABLE `rc_Item` (RecId BIGINT PRIMARY KEY)");
		RecycleLayerAction action = new RecycleLayerAction();
		// The current layer is read before the recycle, because recycleLayerFiles takes that layer
		// object as its second argument.
		Object ent = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
		File[] files = untilTheWorkbench(action, "recycleLayer", "layer_ent");
		// The layer's user library is named ent, not layer_ent, so untilTheWorkbench's own
		// USER_LIBRARY check cannot catch it; it is checked here.
		assertFalse(read(new File(layerProject, ".classpath")).contains("USER_LIBRARY/ent\""));

		// Argument order differs from the solution and extension steps: source folder, layer
		// object, then the other three files.
		afterTheWorkbench(action, "recycleLayerFiles", files[0], ent, files[1], files[2], files[3]);
		// For a layer the test checks only the source file itself.
		assertFalse(sources.exists());
		assertEquals(0, existingTables("rc_Item"));
		assertFalse(layerDir.exists());
		LayerDefinationManager layers = ObjectContainer.getInstance(LayerDefinationManager.class);
		layers.resolveLayers();
		// After ent is removed, the current layer falls back to sys.
		assertEquals("sys", layers.getCurrentLayer().getLayerName());
	}

	/**
	 * 动作改写.classpath、.project（只去掉给定名称的项），然后在Eclipse工作台步骤处失败；
	 * 返回动作交给工作台之后部分的文件（源码目录、层/应用/扩展目录、层包或定位器给出的应用/扩展文件、provided_lib下的目录）
	 */
	private File[] untilTheWorkbench(Object action, String method, String entry) throws Exception {
		// The name after the first underscore: app_rc gives rc, layer_ent gives ent.
		String name = entry.substring(entry.indexOf('_') + 1);
		// The cause's top stack frame must lie in an org.eclipse class, showing the failure came
		// from the workbench step and not from the action's own code.
		Throwable eclipseOnly = assertThrows(InvocationTargetException.class, () -> invoke(action, method, name)).getCause();
		assertTrue(eclipseOnly.getStackTrace()[0].getClassName().startsWith("org.eclipse."), eclipseOnly.toString());
		String classpath = read(new File(layerProject, ".classpath"));
		// Neither the quoted source entry nor a user library with the same name may remain.
		assertFalse(classpath.contains("\"" + entry + "\"") || classpath.contains("USER_LIBRARY/" + entry), classpath);
		// 7 entries less 2 removed gives 5, and split on that tag gives 6 pieces.
		assertEquals(6, classpath.split("<classpathentry").length, classpath);
		String project = read(new File(layerProject, ".project"));
		assertFalse(project.contains(entry + "_classes"), project);
		assertEquals(4, project.split("<link>").length, project);
		// The prefix before the underscore picks the layout: layer, app or ext.
		String kind = entry.substring(0, entry.indexOf('_'));
		// A layer folder lies directly under layers; app and ext folders lie under
		// layers/<kind>/<name>.
		File root = kind.equals("layer") ? new File(layersRoot, name) : new File(layersRoot, kind + "/" + name);
		// Layers use a .lyr file named like the entry next to the layers folder; solutions and
		// extensions ask their locators for the file.
		File file = kind.equals("layer") ? new File(layersRoot, entry + ".lyr") : kind.equals("app")
				? ObjectContainer.getInstance(SolutionLocator.class).getSolutionFile(name)
				: ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionFile(name);
		File providedLib = new File(layerProject, "provided_lib/" + (kind.equals("layer") ? name : kind + "/" + name));
		// The order here is the order the files steps expect for the last four of their arguments.
		return new File[] { new File(layerProject, entry), root, file, providedLib };
	}

	/** 删除后的Display刷新在Eclipse外失败，此前的步骤都已做完 */
	private static void afterTheWorkbench(Object action, String method, Object... args) throws Exception {
		// Both outcomes are accepted: the call may finish, or fail in Eclipse code; any other
		// failure is rethrown.
		try {
			invoke(action, method, args);
		} catch (InvocationTargetException refresh) {
			assertTrue(refresh.getCause().getStackTrace()[0].getClassName().startsWith("org.eclipse."), refresh.getCause().toString());
		}
	}

	private static Object invoke(Object target, String name, Object... args) throws Exception {
		// Only methods declared on the action's own class are searched, and matching is by name
		// and argument count only. If two overloads have the same count, the one picked depends on
		// getDeclaredMethods' order.
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				// Needed because the recycle steps are private.
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		// Thrown when no declared method has that name with that many parameters.
		throw new NoSuchMethodException(name);
	}

	private File writeSolution() throws IOException {
		// The solution layer app is placed on ent before the solution folder is written.
		writeLayer("app", "ent");
		File solutionDir = new File(layersRoot, "app/rc");
		// The solution depends on layer ent version 1.0.0, which prepare wrote.
		write(new File(solutionDir, "Application.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<solution>\n"
				+ "  <id>8F1618FF-8B86-D011-B52D-00C06FC86801</id>\n  <name>rc</name>\n  <desc>销毁的应用</desc>\n"
				+ "  <version>1.0.0</version>\n  <frameworkVersion>3.0.18</frameworkVersion>\n"
				+ "  <solutionClass>dravedor.RcSolution</solutionClass>\n  <signature>PLACEHOLDER</signature>\n"
				+ "  <layerDependencies>\n    <layerDependency><layer>ent</layer><version>1.0.0</version></layerDependency>\n"
				+ "  </layerDependencies>\n  <gotDependencies/>\n</solution>\n");
		// Two tables created and modified by app; the tests create rc_sales$Order and
		// rc_sales$Line in the database to go with them.
		for (String table : new String[] { "rc.sales.Order", "rc.sales.Line" }) {
			write(new File(solutionDir, "model/got/datadictionary/tables/" + table + ".xml"), "<Table name=\"" + table
					+ "\" createdLayer=\"app\" modifiedLayer=\"app\"/>");
		}
		new File(solutionDir, "binary/classes").mkdirs();
		return solutionDir;
	}

	private void writeLayer(String layer, String lowerLayer) throws IOException {
		File layerDir = new File(layersRoot, layer);
		// Empty model and binary folders are created alongside Layer.xml.
		new File(layerDir, "model/got").mkdirs();
		new File(layerDir, "binary/classes").mkdirs();
		write(new File(layerDir, "Layer.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<layer>\n  <name>" + layer
				+ "</name>\n  <version>1.0.0</version>\n  <lowerLayer>" + lowerLayer + "</lowerLayer>\n"
				+ "  <enableSpec>false</enableSpec>\n  <frameworkVersion>3.0.18</frameworkVersion>\n</layer>\n");
	}

	private static String node(String type, String name, String createdLayer, String modifiedLayer) {
		// Example: node("TableField", "Note", "ext", "ext") gives <TableField name="Note"
		// createdLayer="ext" modifiedLayer="ext"/>.
		return "<" + type + " name=\"" + name + "\" createdLayer=\"" + createdLayer + "\" modifiedLayer=\"" + modifiedLayer + "\"/>";
	}

	private static String[] drop(String... tables) {
		String[] sql = new String[tables.length];
		for (int i = 0; i < tables.length; i++) {
			// IF EXISTS lets the same list be dropped whether or not each table was created.
			sql[i] = "DROP TABLE IF EXISTS `" + tables[i] + "`";
		}
		return sql;
	}

	private static void execute(String... sql) throws Exception {
		// The statements run in order on one statement object; the first failure stops the rest
		// and propagates.
		try (Connection c = DriverManager.getConnection(URL, "dravedor", "dravedor"); Statement s = c.createStatement()) {
			for (String statement : sql) {
				s.execute(statement);
			}
		}
	}

	private static int existingTables(String... tables) throws Exception {
		int count = 0;
		try (Connection c = DriverManager.getConnection(URL, "dravedor", "dravedor")) {
			for (String table : tables) {
				try (ResultSet rs = c.getMetaData().getTables("dravedor_demo", null, table, null)) {
					// A table counts once when metadata returns at least one row for its name; 0
					// means every given table is gone.
					count += rs.next() ? 1 : 0;
				}
			}
		}
		return count;
	}

	/**
	 * Column names in the order the JDBC metadata returns them, which is by ordinal position
	 * within one table.
	 */
	private static List<String> columns(String table) throws Exception {
		List<String> columns = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(URL, "dravedor", "dravedor");
				ResultSet rs = c.getMetaData().getColumns("dravedor_demo", null, table, null)) {
			while (rs.next()) {
				columns.add(rs.getString("COLUMN_NAME"));
			}
		}
		return columns;
	}

	/** 各索引：名称(列,...)，唯一索引后加unique，按名称排列 */
	private static List<String> indexes(String table) throws Exception {
		List<String> indexes = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(URL, "dravedor", "dravedor");
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT INDEX_NAME, GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX), MIN(NON_UNIQUE)"
						+ " FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = 'dravedor_demo' AND TABLE_NAME = '" + table
						+ "' GROUP BY INDEX_NAME ORDER BY INDEX_NAME")) {
			while (rs.next()) {
				// MIN(NON_UNIQUE) is 0 only when the index is unique; GROUP_CONCAT joins the
				// columns in index order with a bare comma, for example CodeIdx(Code,Name) unique.
				indexes.add(rs.getString(1) + "(" + rs.getString(2) + ")" + (rs.getInt(3) == 0 ? " unique" : ""));
			}
		}
		return indexes;
	}

	private static String read(File file) throws IOException {
		// UTF-8 for both reading and writing, matching the encoding declared in the XML headers
		// written here.
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws IOException {
		FileUtils.write(file, text, StandardCharsets.UTF_8);
	}
}
