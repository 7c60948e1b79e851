/*
 * A LabeledEditor whose control is a single checkbox; the value, editability and selection
 * listeners all pass straight through to that checkbox.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 勾选编辑器
 */
public class BooleanEditor extends LabeledEditor {

	private final Button check;

	public BooleanEditor(Composite parent, String label) {
		super(parent, label);
		check = new Button(this, SWT.CHECK);
		// Must run after the checkbox exists, because layoutControls reads it through getControl.
		layoutControls();
	}

	@Override
	protected Control getControl() {
		return check;
	}

	@Override
	public void setEditable(boolean editable) {
		check.setEnabled(editable);
	}

	public void setValue(boolean value) {
		check.setSelection(value);
	}

	public boolean getValue() {
		return check.getSelection();
	}

	public void addSelectionListener(SelectionListener listener) {
		check.addSelectionListener(listener);
	}
}
