/*
 * Checks HQL validation outside the workbench. startPlugin hosts Eclipse on a copy of the dravedor
 * tree and registers the plugin objects, so table names resolve against the sys-layer model. check
 * parses Java source with JDT and passes the AST to HqlCheckAction.check, and source wraps one HQL
 * string as a call argument on the third line of a small class. The last test uses
 * CodeHQLReference, with MarkedFile recording the markers deleted and created on a file and unit
 * supplying a proxy compilation unit that the parser can read.
 */
package dravedor.gdt.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.gdt.EclipseHost;
import dravedor.gdt.code.CodeHQLReference;
import dravedor.gdt.code.HQLProblem;
import dravedor.gdt.code.MarkedFile;
import dravedor.gdt.core.GDTManager;
import dravedor.gdt.util.Dravedor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HQL检查的规则（工作台之外，用JDT的ASTParser解析Java源码，表取自插件启动时登记的GOTLocator所找到的sys层模型）：
 * 已知的表、别名、字段通过；未知的表、未知的字段、错误的别名各在其位置报告；
 * 表的XML变化时，引用索引中用到该表的文件重新检查，每个错误在文件上做一个HQL标记。
 */
class HqlCheckTest {

	@TempDir
	static Path tmp;

	private static EclipseHost eclipse;

	/** 插件启动时的登记（JavaPluginContextListener.start → GDTManager.registerObjects），Eclipse安装在dravedor/的副本下 */
	@BeforeAll
	static void startPlugin() throws Exception {
		// JDT的模型管理器在平台之外初始化（平台运行时它要求工作空间），此后的解析都在工作台之外
		ASTParser.newParser(AST.getJLSLatest());
		File dravedorDir = tmp.resolve("dravedor").toFile();
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		eclipse = new EclipseHost(new File(dravedorDir, "Eclipse"), tmp.resolve("configuration"));
		GDTManager.registerObjects();
	}

	@AfterAll
	static void stopPlugin() throws Exception {
		eclipse.close();
	}

	private static List<HQLProblem> check(String source) {
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(source.toCharArray());
		// No project or bindings are set, so only the syntax tree is built, and the first argument
		// passes no file.
		return HqlCheckAction.check(null, (CompilationUnit) parser.createAST(null));
	}

	private static String source(String hql) {
		// Offsets are measured within this whole string, and the query call sits on line three.
		return "class A {\n\tvoid m() {\n\t\tquery(\"" + hql + "\");\n\t}\n}\n";
	}

	@Test
	void knownTableAliasAndFieldPass() {
		// Two tables joined by a comma, each with an alias, and a named parameter all resolve.
		assertTrue(check(source("select c.Code, r.Rate from Currency c, ExchangeRate r where r.Currency = c.Code and c.Name like :name")).isEmpty());
		// Without an alias, the table name itself qualifies the field.
		assertTrue(check(source("from Currency where Currency.Code = ?1")).isEmpty());
		// 不是HQL的字符串不检查
		assertTrue(check(source("Unknown.Field")).isEmpty());
	}

	@Test
	void unknownTableIsReported() {
		String src = source("from Curency c where c.Code = 'x'");
		List<HQLProblem> problems = check(src);
		assertEquals(1, problems.size());
		assertProblem(src, problems.get(0), "Curency", "表Curency不存在");
	}

	@Test
	void unknownFieldIsReported() {
		String src = source("select c.Code from Currency c where c.Nmae = 'x'");
		List<HQLProblem> problems = check(src);
		assertEquals(1, problems.size());
		assertProblem(src, problems.get(0), "Nmae", "表Currency中不存在字段Nmae");
	}

	@Test
	void wrongAliasIsReported() {
		String src = source("from Currency c where x.Code = 'x'");
		List<HQLProblem> problems = check(src);
		assertEquals(1, problems.size());
		assertProblem(src, problems.get(0), "x", "别名x未定义");
	}

	@Test
	void aChangedTableRechecksTheFilesThatUseItAndMarksEachFault() {
		// One source holds two faults, an unknown field and an undefined alias, so A must receive
		// two markers.
		String source = source("select c.Code from Currency c where c.Nmae = 'x' and x.Code = 'y'");
		MarkedFile a = new MarkedFile(new File("A.java"));
		MarkedFile b = new MarkedFile(new File("B.java"));
		CodeHQLReference usesCurrency = new CodeHQLReference(a.file, unit(a.file, source));
		CodeHQLReference usesExchangeRate = new CodeHQLReference(b.file, unit(b.file, source("from ExchangeRate r where r.Rate > 1")));
		// CodeHQLManager对索引中的每个文件调用
		usesCurrency.checkTableReference("Currency");
		usesExchangeRate.checkTableReference("Currency");

		assertTrue(b.deleted.isEmpty() && b.markers.isEmpty());
		assertEquals(Arrays.asList(Dravedor.HQL_MARKER_ID), a.deleted);
		assertEquals(2, a.markers.size());
		assertMarker(source, a.markers.get(0), "Nmae", "表Currency中不存在字段Nmae");
		assertMarker(source, a.markers.get(1), "x", "别名x未定义");
	}

	/**
	 * 工作空间之外的编译单元：ASTParser经编译器的编译单元接口读取其源码
	 */
	private static ICompilationUnit unit(IFile file, String source) {
		ClassLoader loader = HqlCheckTest.class.getClassLoader();
		// A minimal project that returns empty options, names itself as its own project and
		// reports the project element type; every other call returns null.
		IJavaProject project = (IJavaProject) Proxy.newProxyInstance(loader, new Class<?>[] { IJavaProject.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getOptions":
						return new HashMap<String, String>();
					case "getJavaProject":
						return proxy;
					case "getElementType":
						return IJavaElement.JAVA_PROJECT;
					default:
						return null;
					}
				});
		// The unit implements both the JDT model interface and the compiler's source interface,
		// through which the parser reads the name, contents and empty package. getResource returns
		// the given file, and equals and hashCode are answered by identity.
		return (ICompilationUnit) Proxy.newProxyInstance(loader, new Class<?>[] { ICompilationUnit.class,
				org.eclipse.jdt.internal.compiler.env.ICompilationUnit.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getResource":
						return file;
					case "getElementName":
						return file.getName();
					case "getFileName":
						return file.getName().toCharArray();
					case "getContents":
						return source.toCharArray();
					case "getPackageName":
						return new char[0][];
					case "getJavaProject":
						return project;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						return null;
					}
				});
	}

	/**
	 * A marker is a map of attributes; CHAR_START and CHAR_END must enclose exactly the faulty
	 * word.
	 */
	private static void assertMarker(String src, Map<String, Object> marker, String word, String message) {
		assertEquals(Dravedor.HQL_MARKER_ID, marker.get("type"));
		assertEquals(message, marker.get(IMarker.MESSAGE));
		assertEquals(word, src.substring((Integer) marker.get(IMarker.CHAR_START), (Integer) marker.get(IMarker.CHAR_END)));
	}

	private static void assertProblem(String src, HQLProblem problem, String word, String message) {
		assertEquals(message, problem.getMessage());
		assertEquals(word, src.substring(problem.getSourceStart(), problem.getSourceEnd()));
		// The line must be 3, because source() puts the query call on the third line.
		assertEquals(3, problem.getSourceLineNumber());
	}
}
