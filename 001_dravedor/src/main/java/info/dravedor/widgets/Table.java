/*
 * An SWT table whose cells can be edited in place. A mouse press finds the clicked cell, asks
 * cellBindEditor for a control and places it over the cell with a TableEditor, where it stays
 * until it loses focus or the next press. Rows are added as string arrays and read back as arrays
 * of each column's text. Subclasses can change the editing control and the column setup through
 * the two protected hooks.
 */
package info.dravedor.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * 可编辑表格：单击单元格时用cellBindEditor返回的控件编辑该单元格，记录为每行各列的文本
 */
public class Table extends org.eclipse.swt.widgets.Table {

	/**
	 * Single shared editor. At most one cell control exists at a time, because each path that
	 * places or clears one first disposes the old control.
	 */
	private TableEditor editor;

	public Table(Composite parent, String[] columns) {
		super(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		setHeaderVisible(true);
		setLinesVisible(true);
		TableColumn[] tableColumns = new TableColumn[columns.length];
		for (int i = 0; i < columns.length; i++) {
			tableColumns[i] = new TableColumn(this, SWT.LEFT);
			tableColumns[i].setText(columns[i]);
			// Each column starts 80 pixels wide; configureColumn runs afterwards, so a subclass
			// can override the widths.
			tableColumns[i].setWidth(80);
		}
		configureColumn(tableColumns);

		editor = new TableEditor(this);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Disposing first ends any earlier edit, even when the press lands outside every
				// row.
				disposeEditor();
				Point point = new Point(e.x, e.y);
				TableItem item = getItem(point);
				if (item == null) {
					return;
				}
				// getItem finds the row, and the column is found by testing each cell's bounds; a
				// press in no cell opens nothing.
				for (int i = 0; i < getColumnCount(); i++) {
					if (item.getBounds(i).contains(point)) {
						Control control = cellBindEditor(item, i, getColumn(i).getText());
						// Losing focus removes the control, so clicking elsewhere ends the edit.
						control.addFocusListener(new FocusAdapter() {
							@Override
							public void focusLost(FocusEvent event) {
								disposeEditor();
							}
						});
						editor.setEditor(control, item, i);
						// Focusing the control sends typing to it at once and arms the focusLost
						// handler above.
						control.setFocus();
						return;
					}
				}
			}
		});
	}

	/**
	 * 单元格的编辑控件，默认为文本框，修改即写回单元格
	 */
	protected Control cellBindEditor(final TableItem tableItem, final int columnIndex, String columnLabel) {
		// The text box is created as a child of the table so the TableEditor can place it over the
		// cell.
		final Text text = new Text(this, SWT.NONE);
		text.setText(tableItem.getText(columnIndex));
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Each change is written back to the cell at once, so there is no commit step and
				// disposing the control keeps what was typed.
				tableItem.setText(columnIndex, text.getText());
			}
		});
		return text;
	}

	/**
	 * 设置列（宽度等），子类覆盖
	 */
	protected void configureColumn(TableColumn[] columns) {
	}

	public void addRecord(String[] record) {
		new TableItem(this, SWT.NONE).setText(record);
	}

	/**
	 * 每行各列的文本
	 */
	public List<Object[]> getRecords() {
		List<Object[]> records = new ArrayList<Object[]>();
		for (TableItem item : getItems()) {
			// Each row yields getColumnCount() strings; an empty table gives an empty list.
			Object[] record = new Object[getColumnCount()];
			for (int i = 0; i < record.length; i++) {
				record[i] = item.getText(i);
			}
			records.add(record);
		}
		return records;
	}

	public void cleanRecords() {
		// The editor control is removed before the rows, so no editing control outlives its item.
		disposeEditor();
		removeAll();
	}

	private void disposeEditor() {
		Control old = editor.getEditor();
		if (old != null && !old.isDisposed()) {
			old.dispose();
		}
		editor.setEditor(null);
	}

	@Override
	protected void checkSubclass() {
	}
}
