/*
 * A LabeledEditor around a bordered Text, chosen once in the constructor: either a single line, or
 * multiple wrapping lines with a vertical scroll bar.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * 文本编辑器（单行或多行）
 */
public class StringEditor extends LabeledEditor {

	private final Text text;
	private final boolean multiLine;

	public StringEditor(Composite parent, String label) {
		this(parent, label, false);
	}

	public StringEditor(Composite parent, String label, boolean multiLine) {
		super(parent, label);
		// Must be set before layoutControls, because fillHeight reads it there to stretch a
		// multi-line text to the full height.
		this.multiLine = multiLine;
		text = new Text(this, multiLine ? SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL : SWT.BORDER | SWT.SINGLE);
		layoutControls();
	}

	@Override
	protected Control getControl() {
		return text;
	}

	@Override
	protected boolean fillHeight() {
		return multiLine;
	}

	@Override
	public void setEditable(boolean editable) {
		text.setEditable(editable);
	}

	/**
	 * 输入框为空时的提示文字
	 */
	public void setMessage(String message) {
		text.setMessage(message);
	}

	public void setValue(String value) {
		// Null is shown as empty text, so getValue then returns an empty string rather than null.
		text.setText(value == null ? "" : value);
	}

	public String getValue() {
		return text.getText();
	}
}
