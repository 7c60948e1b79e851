/*
 * Finds HQL in Java sources. It parses a compilation unit without bindings, visits every string
 * literal, and keeps those whose value starts like an HQL statement. getHql then returns the text
 * of such a node, which HQLStatement scans.
 */
package info.dravedor.hql.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * 查找Java代码中的HQL字符串
 */
public abstract class ASTHelper {

	/** 以select ... from、from、update、delete开头的字符串视为HQL */
	private static final Pattern HQL = Pattern.compile("^\\s*(select\\s.*\\sfrom\\s|from\\s|update\\s|delete\\s).*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * 解析编译单元（不解析绑定）
	 */
	public static CompilationUnit parse(ICompilationUnit unit) {
		// Uses the latest language level known to the JDT in use, so current syntax parses.
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		// No progress monitor is passed and no bindings are requested, so the tree carries syntax
		// only.
		return (CompilationUnit) parser.createAST(null);
	}

	/**
	 * 编译单元中要检查的HQL节点
	 */
	public static List<ASTNode> findCheckHqlNode(ICompilationUnit unit) {
		return findCheckHqlNode(parse(unit));
	}

	/**
	 * AST中要检查的HQL节点：内容为HQL的字符串常量
	 */
	public static List<ASTNode> findCheckHqlNode(CompilationUnit ast) {
		// Declared final so the anonymous visitor can add to it.
		final List<ASTNode> nodes = new ArrayList<ASTNode>();
		ast.accept(new ASTVisitor() {
			@Override
			public boolean visit(StringLiteral node) {
				// The unescaped value must match as a whole: "  FROM Order o" and "select o from
				// Order o" match, "where o.id = 1" does not, so each piece of a concatenated query
				// is judged on its own.
				if (HQL.matcher(node.getLiteralValue()).matches()) {
					nodes.add(node);
				}
				// A string literal has no child nodes, so there is nothing below it to visit.
				return false;
			}
		});
		return nodes;
	}

	/**
	 * 节点中承载HQL文本的节点，没有时返回null
	 */
	public static ASTNode findHqlNode(ASTNode node) {
		return node instanceof StringLiteral ? node : null;
	}

	/**
	 * HQL节点的文本
	 */
	public static String getHql(ASTNode node) {
		// Expects a StringLiteral; any other node throws ClassCastException.
		return ((StringLiteral) node).getLiteralValue();
	}
}
