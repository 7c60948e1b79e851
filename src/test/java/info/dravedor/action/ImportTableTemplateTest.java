/*
 * Rebuilds outside the workbench the steps that turn the import dialog into a class. It configures
 * the static Velocity engine with a classpath loader and reads the TableField elements of the sys
 * Currency table by VTD navigation. Fixed dialog values go into a VelocityContext, ImportTable.vm
 * is merged, and the result is written under target and compiled with the system Java compiler.
 * The compiled class is loaded through a child class loader and checked as an ImportTable whose
 * table class, label, sheet name and field count match the inputs.
 */
package info.dravedor.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ximpleware.VTDNav;

import dravedor.erp.gotmodel.imex.ImportTable;
import dravedor.erp.layers.sys.tables.Currency;

import info.dravedor.utils.VTDUtil;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.junit.jupiter.api.Test;

/**
 * 新建数据导入：ImportTableView.createImport交给ImportTable.vm的内容（sys层的Currency表），
 * 用插件启动时的Velocity配置生成ImportTable_&lt;id&gt;.java，再用javax.tools编译并实例化。
 * 对话框的控件在工作台之外建不出来，控件的值在这里直接给出。
 */
class ImportTableTemplateTest {

	/**
	 * A relative path, so the test must run with the project root as its working directory.
	 */
	private static final File CURRENCY = new File(
			"dravedor/Project/Server/DravedorERP/WEB-INF/layers/sys/model/got/datadictionary/tables/Currency.xml");

	@Test
	void generatedImportCompilesForSysTable() throws Exception {
		// JavaPluginContextListener.start的模板引擎初始化
		Properties properties = new Properties();
		// With this loader templates are found on the classpath, which is why getTemplate below is
		// given a package-style path.
		properties.put("file.resource.loader.class", ClasspathResourceLoader.class.getName());
		properties.put("ISO-8859-1", "UTF-8");
		properties.put("input.encoding", "UTF-8");
		properties.put("output.encoding", "UTF-8");
		// Velocity.init sets up the static singleton engine, which any other code in the same JVM
		// shares.
		Velocity.init(properties);

		// updateImportFields对非Component字段给出的行：去掉记录维护字段
		List<String> recordCMFields = Arrays.asList("CreatedDate", "CreatedTime", "CreatedBy", "ModifiedDate",
				"ModifiedTime", "ModifiedBy", "RecVersion", "RecId");
		List<Object[]> fields = new ArrayList<Object[]>();
		VTDNav nav = VTDUtil.parse(CURRENCY);
		// Leaves the navigator on the first TableField under TableFields; if either is missing the
		// assertion fails before the do-while, which needs a current element.
		assertTrue(VTDUtil.toFirstChildElement(nav, "TableFields") && VTDUtil.toFirstChildElement(nav, "TableField"));
		do {
			String name = VTDUtil.getAttributeValue(nav, "name");
			// Fields named in the list are skipped; each kept field becomes a row of name, an
			// empty string, the type attribute and "true".
			if (!recordCMFields.contains(name)) {
				fields.add(new Object[] { name, "", VTDUtil.getAttributeValue(nav, "type"), "true" });
			}
		} while (VTDUtil.toNextSiblingElement(nav, "TableField"));

		// createImport放进上下文的值（对话框的默认选择）
		VelocityContext context = new VelocityContext();
		context.put("layerName", "sys");
		context.put("hostingLayer", "sys");
		context.put("tableName", "Currency");
		context.put("importId", "Currency");
		context.put("label", "币种导入");
		context.put("active", true);
		context.put("visible", true);
		context.put("fileType", "ImportFileType.XLS");
		context.put("sheetName", "Sheet1");
		context.put("seperator", "");
		context.put("hasVars", false);
		context.put("vars", new ArrayList<Object[]>());
		context.put("hasHeader", true);
		context.put("saveImported", false);
		context.put("saveUnImported", true);
		context.put("isDravedorReord", true);
		context.put("simpleInsert", false);
		context.put("fields", fields);

		Template template = Velocity.getTemplate("/info/dravedor/action/ImportTable.vm");
		StringWriter swriter = new StringWriter();
		template.merge(context, swriter);

		File src = new File("target/importtable-test/src/dravedor/erp/layers/sys/imports/ImportTable_Currency.java");
		File classes = new File("target/importtable-test/classes");
		src.getParentFile().mkdirs();
		classes.mkdirs();
		// The directory path matches package dravedor.erp.layers.sys.imports, the name the class
		// is loaded under below.
		Files.write(src.toPath(), swriter.toString().getBytes(StandardCharsets.UTF_8));

		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// 测试类路径加上项目类所在的目录（surefire只在java.class.path放它的启动jar）
		String cp = System.getProperty("java.class.path") + File.pathSeparator
				+ new File(ImportTable.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// -proc:none turns off annotation processing; run returns 0 only when compilation
		// succeeds, and on failure the assertion message shows the generated source.
		int rc = compiler.run(null, null, null, "-proc:none", "-encoding", "UTF-8", "-cp", cp, "-d",
				classes.getPath(), src.getPath());
		assertEquals(0, rc, swriter.toString());

		// The parent is the test's class loader, so ImportTable and Currency resolve to the same
		// classes the test uses and both the cast and assertSame can hold; try-with-resources
		// closes the loader.
		try (URLClassLoader loader = new URLClassLoader(new java.net.URL[] { classes.toURI().toURL() },
				getClass().getClassLoader())) {
			ImportTable table = (ImportTable) loader.loadClass("dravedor.erp.layers.sys.imports.ImportTable_Currency")
					.getDeclaredConstructor().newInstance();
			assertSame(Currency.class, table.tableClass);
			assertEquals("币种导入", table.getImportLable());
			assertEquals("Sheet1", table.getSheetName());
			// fields is read by reflection on ImportTable's declared field, with setAccessible for
			// a non-public member; getDeclaredField looks only at ImportTable itself, not the
			// generated subclass.
			Field f = ImportTable.class.getDeclaredField("fields");
			f.setAccessible(true);
			assertEquals(2, ((List<?>) f.get(table)).size());
		}
	}
}
