/*
 * Eclipse action that checks HQL strings in the active Java editor against the GOT model and marks
 * each error on the file. run passes the editor's working copy to compilationUnitSyntaxCheck,
 * which clears the old HQL markers and turns every problem from check into a marker. check splits
 * each HQL statement into table, alias and field units and resolves tables through getTable.
 */
package dravedor.gdt.actions;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.gotnode.Dom4jEntityParser;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.gdt.code.HQLProblem;
import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.BaseUnitdStatement;
import dravedor.gdt.hql.statement.unit.BaseUnitdStatement.Unit;
import dravedor.gdt.util.Dravedor;

import info.dravedor.hql.util.ASTHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * HQL语法检查：取编译单元中的HQL字符串，按GOT模型检查其中的表、别名和字段，每个错误在文件上做一个HQL标记
 */
public class HqlCheckAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Set by init and read by run to find the active page, so init must come before run.
	 */
	private IWorkbenchWindow window;

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	/**
	 * 检查当前编辑器中的Java文件
	 */
	@Override
	public void run(IAction action) {
		try {
			IEditorPart editor = window.getActivePage().getActiveEditor();
			if (editor != null) {
				compilationUnitSyntaxCheck(JavaUI.getWorkingCopyManager().getWorkingCopy(editor.getEditorInput()));
			}
		} catch (Exception e) {
			// Any failure is logged rather than thrown back to the workbench.
			log.error("HQL语法检查失败", e);
		}
	}

	/**
	 * 检查编译单元的HQL，先清除文件上原有的HQL标记
	 */
	public static void compilationUnitSyntaxCheck(ICompilationUnit unit) throws Exception {
		if (unit == null || !(unit.getResource() instanceof IFile)) {
			return;
		}
		IFile file = (IFile) unit.getResource();
		// Old markers are removed first, so errors that no longer occur disappear and a second run
		// does not duplicate markers.
		Dravedor.deleteMarker(file, Dravedor.HQL_MARKER_ID);
		for (HQLProblem problem : check(unit, ASTHelper.parse(unit))) {
			Dravedor.createMarker(file, Dravedor.HQL_MARKER_ID, problem.getSourceStart(), problem.getSourceEnd(), problem.getMessage());
		}
	}

	/**
	 * 检查AST中的HQL：表须为GOT模型中的表，“别名.字段”的别名须已声明、字段须为该表的字段
	 */
	public static List<HQLProblem> check(ICompilationUnit unit, CompilationUnit ast) {
		String fileName = unit == null ? "" : unit.getElementName();
		List<HQLProblem> problems = new ArrayList<HQLProblem>();
		for (ASTNode candidate : ASTHelper.findCheckHqlNode(ast)) {
			ASTNode node = ASTHelper.findHqlNode(candidate);
			if (node == null) {
				continue;
			}
			HQLStatement hql = new HQLStatement(unit, node);
			// Unit start positions count from the start of the HQL text; adding this offset gives
			// file positions for the markers and line numbers.
			int offset = hql.getRoot().getDocIndex() + 1;
			for (BaseUnitdStatement statement : hql.getBaseUnitdStatements()) {
				Unit tableName = statement.getTableName();
				Unit fieldName = statement.getFieldName();
				Unit wrong = null;
				String message = null;
				// A unit without a field names a table, which must exist. A field without a
				// resolved table means its alias was never declared. Otherwise the field must
				// exist in that table.
				if (fieldName == null) {
					if (getTable(tableName.getText()) == null) {
						wrong = tableName;
						message = "表" + tableName.getText() + "不存在";
					}
				} else if (tableName == null) {
					wrong = statement.getTableAlias();
					message = "别名" + wrong.getText() + "未定义";
				} else {
					GOT_Table table = getTable(tableName.getText());
					// An unknown table in a field reference is not reported here; only a field
					// missing from a table that was found is reported.
					if (table != null && table.getTableFieldByName(fieldName.getText()) == null) {
						wrong = fieldName;
						message = "表" + tableName.getText() + "中不存在字段" + fieldName.getText();
					}
				}
				if (wrong != null) {
					int start = offset + wrong.getStart();
					problems.add(new HQLProblem(fileName, start, start + wrong.length(), ast.getLineNumber(start), message));
				}
			}
		}
		return problems;
	}

	/**
	 * 插件登记的GOTLocator在各层中找到的表文件，解析为表实体；没有该表时为null
	 */
	private static GOT_Table getTable(String tableName) {
		// Each call locates the table file and parses it again; nothing is cached.
		File file = ObjectContainer.getInstance(GOTLocator.class).getEntityFile(EntityType.Table, tableName);
		return file == null ? null : new Dom4jEntityParser().parser(GOT_Table.class, file);
	}
}
