/*
 * Provides DPI scaling for sizes designed at 96 DPI, and an in-place text editor for one table
 * column.
 */
package dravedor.gdt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * SWT界面辅助
 */
public final class SWTUtils {

	/** 界面尺寸按96DPI设计 */
	private static final float DESIGN_DPI = 96f;

	/**
	 * Computed once, on the first zoom call, from the default display's horizontal DPI, then
	 * reused.
	 */
	private static Float scale;

	private SWTUtils() {
	}

	/**
	 * 按显示器DPI缩放尺寸，例如144DPI时zoom(100)为150
	 */
	public static int zoom(int size) {
		if (scale == null) {
			scale = Display.getDefault().getDPI().x / DESIGN_DPI;
		}
		// Rounds to the nearest integer; for example, at 120 DPI the scale is 1.25 and zoom(70)
		// gives 88, rounded from 87.5.
		return Math.round(size * scale);
	}

	/**
	 * 表格的column列单元格可编辑：鼠标点中该列单元格时以文本框编辑，失去焦点或回车时写回单元格，Esc放弃
	 */
	public static void editorTableCell(Table table, int column) {
		TableEditor editor = new TableEditor(table);
		editor.grabHorizontal = true;
		table.addListener(SWT.MouseDown, event -> {
			Point point = new Point(event.x, event.y);
			TableItem item = table.getItem(point);
			if (item == null || !item.getBounds(column).contains(point)) {
				return;
			}
			Control oldEditor = editor.getEditor();
			if (oldEditor != null && !oldEditor.isDisposed()) {
				oldEditor.dispose();
			}
			Text text = new Text(table, SWT.NONE);
			text.setText(item.getText(column));
			// Held in an array so the lambdas can share and change the flag; Esc sets it so the
			// FocusOut handler skips the write-back.
			boolean[] cancel = { false };
			text.addListener(SWT.FocusOut, e -> {
				if (!cancel[0] && !item.isDisposed()) {
					item.setText(column, text.getText());
				}
				text.dispose();
			});
			// 回车确认、Esc放弃，焦点回到表格时结束编辑
			text.addListener(SWT.Traverse, e -> {
				if (e.detail == SWT.TRAVERSE_RETURN || e.detail == SWT.TRAVERSE_ESCAPE) {
					cancel[0] = e.detail == SWT.TRAVERSE_ESCAPE;
					// Setting doit to false stops Return or Esc from also running the default
					// traversal. Moving focus to the table fires FocusOut, which writes back the
					// text unless cancelled and disposes the Text.
					e.doit = false;
					table.setFocus();
				}
			});
			editor.setEditor(text, item, column);
			text.selectAll();
			text.setFocus();
		});
	}
}
