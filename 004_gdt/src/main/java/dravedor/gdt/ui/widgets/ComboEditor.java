/*
 * A LabeledEditor around a read-only drop-down. Two flags coordinate modify events. modified
 * records whether the combo itself fired a modify event during setValue, so setValue can fire one
 * when it did not. settingItems hides the events caused by setItems from listeners added through
 * addModifyListener.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * 下拉选择编辑器（只读下拉框）
 */
public class ComboEditor extends LabeledEditor {

	private final Combo combo;

	/** setValue期间下拉框是否已发出修改事件 */
	private boolean modified;

	/** 正在更换选项，此时下拉框的修改事件不通知修改监听器 */
	private boolean settingItems;

	public ComboEditor(Composite parent, String label) {
		this(parent, label, new String[0]);
	}

	public ComboEditor(Composite parent, String label, String[] items) {
		super(parent, label);
		combo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.setItems(items);
		// Internal listener added before any external one; it only sets the flag that setValue
		// checks afterwards.
		combo.addModifyListener(e -> modified = true);
		layoutControls();
	}

	@Override
	protected Control getControl() {
		return combo;
	}

	@Override
	public void setEditable(boolean editable) {
		combo.setEnabled(editable);
	}

	/**
	 * 更换选项；选中值由随后的setValue通知修改监听器
	 */
	public void setItems(String... items) {
		settingItems = true;
		try {
			combo.setItems(items);
		} finally {
			settingItems = false;
		}
	}

	public String[] getItems() {
		return combo.getItems();
	}

	/**
	 * 选中value（不在选项中时清空），并通知修改监听器
	 */
	public void setValue(String value) {
		modified = false;
		// A null value or one not among the items clears the selection; for example, setValue("X")
		// with items A and B leaves the text empty.
		int index = value == null ? -1 : combo.indexOf(value);
		if (index >= 0) {
			combo.select(index);
		} else {
			combo.deselectAll();
		}
		// 只读下拉框由程序选中时，并非每个平台都发出修改事件；值相同时也不发出
		if (!modified) {
			// Fires a synthetic modify event so that registered listeners run at least once per
			// setValue call, even when the selection did not change.
			combo.notifyListeners(SWT.Modify, new Event());
		}
	}

	public String getValue() {
		return combo.getText();
	}

	public void addModifyListener(ModifyListener listener) {
		combo.addModifyListener(e -> {
			if (!settingItems) {
				listener.modifyText(e);
			}
		});
	}

	public void addSelectionListener(SelectionListener listener) {
		combo.addSelectionListener(listener);
	}

	/**
	 * 向选择监听器发出选择事件，如同用户选中了当前值
	 */
	public void notifySelectionListener() {
		combo.notifyListeners(SWT.Selection, new Event());
	}
}
