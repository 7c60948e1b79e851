/*
 * Records which tables the HQL in one Java compilation unit uses, so that a later table change
 * rechecks only the files it affects. The constructor scans the AST once, through ASTHelper and
 * HQLStatement; checkTableReference then matches a table id against that set and reruns the HQL
 * syntax check.
 */
package dravedor.gdt.code;

import dravedor.gdt.actions.HqlCheckAction;
import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.BaseUnitdStatement;

import info.dravedor.hql.util.ASTHelper;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.ASTNode;

/**
 * 一个Java文件中HQL引用的表；表的XML变化时重新检查该文件的HQL
 */
public class CodeHQLReference {
	private static Logger log = Logger.getLogger(CodeHQLReference.class);

	private final IFile file;
	private final ICompilationUnit unit;
	private final Set<String> tables = new HashSet<String>();

	public CodeHQLReference(IFile file) {
		this(file, JavaCore.createCompilationUnitFrom(file));
	}

	public CodeHQLReference(IFile file, ICompilationUnit unit) {
		this.file = file;
		this.unit = unit;
		// A candidate with no HQL node is skipped. Only statements without a field name add their
		// table name, and the set removes duplicates.
		for (ASTNode candidate : ASTHelper.findCheckHqlNode(unit)) {
			ASTNode node = ASTHelper.findHqlNode(candidate);
			if (node == null) {
				continue;
			}
			for (BaseUnitdStatement statement : new HQLStatement(unit, node).getBaseUnitdStatements()) {
				if (statement.getFieldName() == null) {
					tables.add(statement.getTableName().getText());
				}
			}
		}
	}

	/**
	 * 文件的HQL引用了该表时重新检查
	 */
	public void checkTableReference(String tableLocalId) {
		if (!tables.contains(tableLocalId)) {
			return;
		}
		// A failed check is logged and swallowed, so the caller goes on.
		try {
			HqlCheckAction.compilationUnitSyntaxCheck(unit);
		} catch (Exception e) {
			log.error("检查" + file.getName() + "的HQL失败", e);
		}
	}
}
