package dravedor.gdt.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.Dom4jEntityParser;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.gdt.code.HQLProblem;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HQL检查的规则（工作台之外，用JDT的ASTParser解析Java源码，表取自sys层的模型）：
 * 已知的表、别名、字段通过；未知的表、未知的字段、错误的别名各在其位置报告。
 */
class HqlCheckTest {

	private static final File GOT_DIR = new File("dravedor/Project/Server/DravedorERP/WEB-INF/layers/sys/model/got");

	@BeforeAll
	static void registerSysModel() {
		List<File> files = new ArrayList<>();
		for (String name : new String[] { "enums/RateType", "datatypes/CurrencyCode", "tables/Currency",
				"tables/ExchangeRate" }) {
			files.add(new File(GOT_DIR, "datadictionary/" + name + ".xml"));
		}
		Map<String, GOT_Entity> byName = new HashMap<>();
		for (GOT_Entity entity : new Dom4jEntityParser().parser(files)) {
			byName.put(entity.getName(), entity);
		}
		// 只提供按名称取实体的GOTManager
		ObjectContainer.registerInstance(GOTManager.class, (GOTManager) Proxy.newProxyInstance(
				HqlCheckTest.class.getClassLoader(), new Class<?>[] { GOTManager.class }, (proxy, method, args) -> {
					if (method.getName().equals("getEntityByName")) {
						return byName.get(args[args.length - 1]);
					}
					throw new UnsupportedOperationException(method.getName());
				}));
	}

	private static List<HQLProblem> check(String source) {
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(source.toCharArray());
		return HqlCheckAction.check(null, (CompilationUnit) parser.createAST(null));
	}

	private static String source(String hql) {
		return "class A {\n\tvoid m() {\n\t\tquery(\"" + hql + "\");\n\t}\n}\n";
	}

	@Test
	void knownTableAliasAndFieldPass() {
		assertTrue(check(source("select c.Code, r.Rate from Currency c, ExchangeRate r where r.Currency = c.Code and c.Name like :name")).isEmpty());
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

	private static void assertProblem(String src, HQLProblem problem, String word, String message) {
		assertEquals(message, problem.getMessage());
		assertEquals(word, src.substring(problem.getSourceStart(), problem.getSourceEnd()));
		assertEquals(3, problem.getSourceLineNumber());
	}
}
