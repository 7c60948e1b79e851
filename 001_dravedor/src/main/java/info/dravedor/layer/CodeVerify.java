/*
 * Reruns the HQL checks on a reconciled tree and replaces the file's layer markers with one marker
 * per problem found. Old markers are removed before new ones are made, so each run leaves only the
 * current problems.
 */
package info.dravedor.layer;

import dravedor.gdt.actions.HqlCheckAction;
import dravedor.gdt.code.HQLProblem;

import info.dravedor.util.MarkUtil;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * 协调（reconcile）后的代码检查：按协调得到的AST检查HQL对象（表、别名、字段），错误做成层代码检查标记
 */
public abstract class CodeVerify {

	public static void verify(CompilationUnit ast) {
		// A tree not backed by a compilation unit has no file to mark.
		if (!(ast.getJavaElement() instanceof ICompilationUnit)) {
			return;
		}
		ICompilationUnit unit = (ICompilationUnit) ast.getJavaElement();
		IResource resource = unit.getResource();
		try {
			// Removes only this file's layer markers, excluding subtypes; if removal fails nothing
			// is added, which avoids duplicate markers.
			resource.deleteMarkers(MarkUtil.MARK_TYPE_LAYER, false, IResource.DEPTH_ZERO);
		} catch (Exception e) {
			return;
		}
		for (HQLProblem problem : HqlCheckAction.check(unit, ast)) {
			// The marker length is the problem's end offset minus its start offset.
			MarkUtil.createLayerMark(resource, problem.getSourceStart(), problem.getSourceEnd() - problem.getSourceStart(),
					problem.getSourceLineNumber(), problem.getMessage());
		}
	}
}
