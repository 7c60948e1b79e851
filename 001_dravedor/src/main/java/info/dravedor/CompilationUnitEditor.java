/*
 * Extends the JDT Java editor to check HQL embedded in the edited compilation unit and to color
 * parts of it. Saving runs a syntax check on the working copy first; each reconcile may queue a
 * background check when dynamic checking is on, and verifies the reconciled AST. A text listener,
 * attached once the part control exists, drives highlighting: each checked HQL node is parsed, and
 * its table names, aliases and fields get bold italic style ranges, mapped from document offsets
 * to widget offsets. Ranges lying inside an HQL marker are left alone so the marker's own coloring
 * shows.
 */
package info.dravedor;

import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.gdt.actions.HqlCheckAction;
import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.BaseUnitdStatement;
import dravedor.gdt.util.Dravedor;

import info.dravedor.hql.util.ASTHelper;
import info.dravedor.layer.CodeVerify;
import info.dravedor.util.PreferenceStoreUtil;

import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.internal.ui.javaeditor.JavaSourceViewer;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompilationUnitEditor extends org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor {

	@Override
	public void doSave(IProgressMonitor progressMonitor) {
		// 保存前检查HQL语法
		try {
			// A failing check is only logged and never blocks the save, since super.doSave runs
			// afterwards in every case.
			HqlCheckAction.compilationUnitSyntaxCheck(JavaPlugin.getDefault().getWorkingCopyManager().getWorkingCopy(getEditorInput()));
		} catch (Exception e) {
			JavaPlugin.logErrorMessage("保存前检查失败："+e.getMessage());
		}
		
		super.doSave(progressMonitor);
	}
	
	@Override
	public void reconciled(final CompilationUnit ast,
			final boolean forced, final IProgressMonitor progressMonitor) {
		super.reconciled(ast, forced, progressMonitor);
		
		// 动态检查HQL语法
		if (PreferenceStoreUtil.isDynamicCheck()) {
			// The check runs on the shared executor instead of the reconciler thread; any
			// Throwable it raises is swallowed, so a failure there leaves no trace.
			ExecutorServiceUtils.submit(new Runnable() {
				
				public void run() {
					try {
						HqlCheckAction.compilationUnitSyntaxCheck(getCompilationUnit());
					} catch (Throwable e) {}
				}
			});			
		} 
		
		// The reconciler can hand over a null AST, so verification runs only when one is present.
		if(ast != null) {	// HQL对象语法检查
			CodeVerify.verify(ast);
		}
	}
	
	/**
	 * 获取正在编辑的ICompilationUnit
	 * 
	 * @return ICompilationUnit如果未找到返回null
	 */
	public ICompilationUnit getCompilationUnit() {
        return (ICompilationUnit) EditorUtility
                .getEditorInputJavaElement(this, false);
    }
	
	private void hqlHighlightingSynchronizer(){
		ICompilationUnit unit = null;
		List<ASTNode> nodes = null;
		try {
			unit = getCompilationUnit();
			nodes = ASTHelper.findCheckHqlNode(unit);
			// With no nodes under check, highlighting stops here and any earlier styling is left
			// unchanged.
			if(nodes.isEmpty()) return;	// 高亮显示的是验证中的对象，未验证的不进行高亮显示
			for(ASTNode candidate : nodes) {
				ASTNode node = ASTHelper.findHqlNode(candidate);
				// Nodes whose HQL is empty or only whitespace are skipped.
				if(node == null || "".equals(ASTHelper.getHql(node).trim())) continue;
				try {
					HQLStatement hqlObject = new HQLStatement(unit, node);	// 原SQL
					List<BaseUnitdStatement> list = hqlObject.getBaseUnitdStatements();
					for (BaseUnitdStatement baseUnitdStatement : list) {
						// Each of the three blocks styles a token only when its type flag confirms
						// it, so one token is styled at most once per kind.
						if(baseUnitdStatement.getTableName() != null && baseUnitdStatement.getTableName().isTableName()){	// 表名
							StyleRange styleRange = new StyleRange();
							// Document offset is the root's document index plus the token start
							// plus one; e.g. root index 120 and token start 7 give 128.
							styleRange.start = hqlObject.getRoot().getDocIndex()+baseUnitdStatement.getTableName().getStart() + 1;
							styleRange.length = baseUnitdStatement.getTableName().length();
							styleRange.foreground = PreferenceStoreUtil.getTableNameColor();
							styleRange.fontStyle = SWT.BOLD | SWT.ITALIC;
							setStyleRange(styleRange);
						}
						if(baseUnitdStatement.getTableAlias() != null && baseUnitdStatement.getTableAlias().isTableAlias()){	// 别名
							StyleRange styleRange = new StyleRange();
							styleRange.start = hqlObject.getRoot().getDocIndex()+baseUnitdStatement.getTableAlias().getStart() + 1;
							styleRange.length = baseUnitdStatement.getTableAlias().length();
							styleRange.foreground = PreferenceStoreUtil.getTableAliasColor();
							styleRange.fontStyle = SWT.BOLD | SWT.ITALIC;
							setStyleRange(styleRange);
						}
						if(baseUnitdStatement.getFieldName() != null && baseUnitdStatement.getFieldName().isTableField()){	// 字段
							StyleRange styleRange = new StyleRange();
							styleRange.start = hqlObject.getRoot().getDocIndex()+baseUnitdStatement.getFieldName().getStart() + 1;
							styleRange.length = baseUnitdStatement.getFieldName().length();
							styleRange.foreground = PreferenceStoreUtil.getTableFieldColor();
							styleRange.fontStyle = SWT.BOLD | SWT.ITALIC;
							setStyleRange(styleRange);
						}
					}
				}catch(Exception e){
					// A failing statement is skipped; highlighting goes on with the remaining nodes.
					continue;
				}
			}
		} catch(Exception e){
			// Failures in finding or walking the nodes are logged; per-statement failures were
			// already skipped above.
			JavaPlugin.log(e);
		}
	}
	
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// handleTextChanged不是JDT编辑器的方法：文本变化时由文本监听调用
		getSourceViewer().addTextListener(event -> handleTextChanged());
	}

	protected void handleTextChanged() {
		try {
			// Highlighting reruns on every text change when the preference is on; its exceptions
			// are dropped.
			if(PreferenceStoreUtil.isHQLHighlighting()) hqlHighlightingSynchronizer();
		} catch(Exception e) { }
	}
	
	/**
	 * 获取当前编辑器StyledText
	 * @return
	 */
	public StyledText getActiveEditorStyledText(){
		try {
			// Returns null when the adapter is not a StyledText or when adapting throws.
			Object obj = getAdapter(Control.class);
			if (!(obj instanceof StyledText))
				return null;

			return (StyledText)obj;
		} catch(Exception e){
			return null;
		}
	}
	
	/**
	 * 设置文本样式
	 * @param styleRange
	 */
	private void setStyleRange(StyleRange styleRange){
		// 如果报错的话会出现强制颜色显示，所以要判断有没有报错，有报错的已经有颜色显示了
		try {
			// false excludes marker subtypes and 2 is IResource.DEPTH_INFINITE.
			for(IMarker marker : getCompilationUnit().getResource().findMarkers(Dravedor.HQL_MARKER_ID, false, 2)) {
				// A missing attribute returns null and fails when unboxed, which lands in the
				// catch and skips styling.
				int start = (int) marker.getAttribute("charStart");
				int end = (int) marker.getAttribute("charEnd");
				// Example: a marker spanning 100 to 140 covers a range starting at 110 with length
				// 20, since it ends at 130, so no style is set.
				if(styleRange.start >= start && (styleRange.start + styleRange.length) <= end) {
					return;	// 检测到包含了有报错
				}
			}
		} catch(Exception e){
			return;	// 出错了直接返回不执行，防止也变形
		}
		
		JavaSourceViewer jsv = getJavaSourceViewer();
		if(jsv != null){
			// Document and widget offsets can differ, as with folded code; a null region means the
			// range is not shown, and nothing is styled.
			IRegion region = jsv.modelRange2WidgetRange(new Region(styleRange.start, styleRange.length));

			if(region != null){
				// org.eclipse.swt.custom.StyledText#setStyleRange中没有克隆StyleRange，那就给它克隆
				styleRange = (StyleRange) styleRange.clone();
				styleRange.start = region.getOffset();
				styleRange.length = region.getLength();
				jsv.getTextWidget().setStyleRange(styleRange);
			}
		}
	}
	
	public JavaSourceViewer getJavaSourceViewer(){
		ISourceViewer sourceViewer = getSourceViewer();
		// For any other viewer this returns null, which makes setStyleRange do nothing.
		if (sourceViewer instanceof JavaSourceViewer)
			return (JavaSourceViewer)sourceViewer;
		return null;
	}
}
