/*
 * Shows a list of RelationError values as a resizable table dialog with one row per error. The
 * constructor stores the title and list. JFace then calls configureShell to set the title,
 * createDialogArea to build the columns and rows, createButtonsForButtonBar for the single OK
 * button, and getInitialSize for a DPI-scaled 860x400 starting size. The cells of each row come
 * from getRow, which walks from the error's property to its node and then to its entity.
 */
package dravedor.gdt.ui;

import com.ximpleware.VTDException;

import dravedor.gdt.layer.upgrade.node.GOTEntity;
import dravedor.gdt.layer.upgrade.node.GOTNode;
import dravedor.gdt.layer.upgrade.node.GOTProperty;
import dravedor.gdt.util.RelationError;
import dravedor.gdt.util.SWTUtils;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 列出错误的节点引用：所在实体、节点、属性、引用的实体ID和内部ID及错误说明
 */
public class NodeRelationErrorDialog extends Dialog {

	/**
	 * Headers and their widths at 96 DPI are matched by index: createDialogArea loops over COLUMNS
	 * and reads COLUMN_WIDTHS[i], so the two arrays must keep the same length and order.
	 */
	private static final String[] COLUMNS = { "实体类型", "实体名称", "节点", "属性", "RefEntityId", "RefInnerId", "错误说明" };
	private static final int[] COLUMN_WIDTHS = { 70, 150, 150, 90, 120, 100, 130 };

	private final String title;
	private final List<RelationError> errors;

	public NodeRelationErrorDialog(Shell parentShell, String title, List<RelationError> errors) {
		super(parentShell);
		this.title = title;
		this.errors = errors;
		// Adds SWT.RESIZE to the default dialog style so the user can enlarge the table.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Table table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (int i = 0; i < COLUMNS.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(COLUMNS[i]);
			column.setWidth(SWTUtils.zoom(COLUMN_WIDTHS[i]));
		}
		// Rows follow the list order, and the list is read only when the dialog area is built, so
		// later changes to it are not shown.
		for (RelationError error : errors) {
			new TableItem(table, SWT.NONE).setText(getRow(error));
		}
		return area;
	}

	/**
	 * Builds the seven cells in COLUMNS order. The node cell is type[name], falls back to type[id]
	 * when the name is null, and is the bare type when both are null; for example, a node of type
	 * Field with a null name and id 12 gives Field[12]. Null reference ids and a null description
	 * become empty strings.
	 */
	private String[] getRow(RelationError error) {
		GOTProperty property = error.getProperty();
		GOTNode node = property.getGOTNode();
		GOTEntity entity = node.getEntity();
		try {
			// 节点显示为 类型[名称]，无名称时显示ID
			String nodeName = node.getName() != null ? node.getName() : node.getId();
			return new String[] { entity.getNodeType(), entity.getName(),
					nodeName != null ? String.format("%s[%s]", node.getNodeType(), nodeName) : node.getNodeType(),
					property.getName(), nullToEmpty(property.getRefEntityId()), nullToEmpty(property.getRefInnerId()),
					nullToEmpty(error.getDescription()) };
		} catch (VTDException e) {
			// A VTDException from reading node data is rethrown unchecked, so it escapes from
			// createDialogArea while the dialog is opening.
			throw new RuntimeException("读取节点引用错误失败", e);
		}
	}

	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(SWTUtils.zoom(860), SWTUtils.zoom(400));
	}
}
