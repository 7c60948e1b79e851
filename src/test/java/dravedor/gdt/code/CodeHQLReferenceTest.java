package dravedor.gdt.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.BaseUnitdStatement;

import info.dravedor.hql.util.ASTHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.jupiter.api.Test;

/**
 * 表的引用索引：CodeHQLReference从文件的HQL里收集所用的表。
 * 它的构造要工作空间里的ICompilationUnit，这里用ASTParser解析源码，走构造里同样的收集步骤。
 */
class CodeHQLReferenceTest {

	/** CodeHQLReference(IFile, ICompilationUnit)里收集表名的循环，AST由源码直接解析 */
	private static Set<String> tables(String source) {
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(source.toCharArray());
		Set<String> tables = new HashSet<String>();
		for (ASTNode candidate : ASTHelper.findCheckHqlNode((CompilationUnit) parser.createAST(null))) {
			ASTNode node = ASTHelper.findHqlNode(candidate);
			if (node == null) {
				continue;
			}
			for (BaseUnitdStatement statement : new HQLStatement(null, node).getBaseUnitdStatements()) {
				if (statement.getFieldName() == null) {
					tables.add(statement.getTableName().getText());
				}
			}
		}
		return tables;
	}

	@Test
	void collectsTablesTheFileUses() {
		String source = "class A {\n\tvoid m() {\n"
				+ "\t\tquery(\"select c.Code, r.Rate from Currency c, ExchangeRate r where r.Currency = c.Code\");\n"
				+ "\t\tquery(\"from Currency where Currency.Code = ?1\");\n"
				+ "\t\tquery(\"Unknown.Field\");\n\t}\n}\n";
		assertEquals(new HashSet<String>(Arrays.asList("Currency", "ExchangeRate")), tables(source));
		assertTrue(tables("class B {\n\tString s = \"hello\";\n}\n").isEmpty());
	}

	@Test
	void indexIsEmptyUntilTheWorkbenchScanFinishes() {
		// 初始扫描是Eclipse的Job，工作台之外不会运行
		assertTrue(CodeHQLManager.getReferences().isEmpty());
	}
}
