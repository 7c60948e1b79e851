/*
 * Resizable JFace dialog that shows the exception message of a failed pack in a wrapping label,
 * above a read-only, scrollable text area with the full build log. The user can only close it with
 * the single OK button.
 */
package dravedor.gdt.ant.ui;

import dravedor.gdt.ant.AntBuildFailException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 显示打包失败时的Ant构建日志。
 */
public class AntBuildResultDialog extends Dialog {

	private final AntBuildFailException exception;

	public AntBuildResultDialog(Shell parentShell, AntBuildFailException exception) {
		super(parentShell);
		this.exception = exception;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("打包失败");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Label label = new Label(composite, SWT.WRAP);
		// String.valueOf shows a null message as the text "null" instead of throwing.
		label.setText(String.valueOf(exception.getMessage()));
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Text logText = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// A null log gives an empty text area.
		logText.setText(exception.getBuildLog() == null ? "" : exception.getBuildLog());
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// These hints make the log area about 800×500 pixels at first; it then grows and shrinks
		// with the resizable shell.
		data.widthHint = 800;
		data.heightHint = 500;
		logText.setLayoutData(data);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
