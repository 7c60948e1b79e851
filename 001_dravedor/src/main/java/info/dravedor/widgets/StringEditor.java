/*
 * A composite that lays out a label and a bordered single-line text box side by side in a
 * two-column grid with no margins. It forwards text, editability and focus listeners to the text
 * box, so callers can treat it as one field.
 */
package info.dravedor.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 带标签的单行文本编辑框
 */
public class StringEditor extends Composite {

	private Text text;

	private GridData textData;

	public StringEditor(Composite parent, String label) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		Label l = new Label(this, SWT.LEFT);
		l.setText(label);
		text = new Text(this, SWT.BORDER | SWT.SINGLE);
		textData = new GridData();
		// The text box is 100 pixels wide until setWidth changes it.
		textData.widthHint = 100;
		text.setLayoutData(textData);
	}

	/**
	 * 文本框宽度
	 */
	public void setWidth(int width) {
		textData.widthHint = width;
		// Changing the hint alone doesn't move the control; layout(true) recomputes the sizes so
		// the new width shows at once.
		layout(true);
	}

	public void setEditable(boolean editable) {
		text.setEditable(editable);
	}

	public void setText(String value) {
		// SWT's Text rejects a null string with an exception, so callers pass "" for an empty
		// value.
		text.setText(value);
	}

	public String getText() {
		return text.getText();
	}

	/**
	 * 焦点事件来自文本框
	 */
	@Override
	public void addFocusListener(FocusListener listener) {
		text.addFocusListener(listener);
	}
}
