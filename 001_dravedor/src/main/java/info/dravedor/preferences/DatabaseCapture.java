/*
 * Preference page where the user browses for a MySQL installation directory and types a database
 * name. Both values are read from PreferenceHelp under the keys "mySQLHome" and "databaseName"
 * when the page is built. They are written back only in performOk.
 */
package info.dravedor.preferences;

import info.dravedor.util.PreferenceHelp;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DatabaseCapture extends PreferencePage implements IWorkbenchPreferencePage,SelectionListener {
	
	/**
	 * Read-only; its text changes only through the directory dialog.
	 */
	private Text mySQL_HOME;
	private Button chooseMySQLHome;
	private Text databaseName;
	
	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FormLayout());
		Label label = new Label(composite, SWT.NONE);
		label.setText("MySQL_Home: ");
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, 10);
		formData.top = new FormAttachment(0, 15);
		label.setLayoutData(formData);
		
		mySQL_HOME = new Text(composite, SWT.SINGLE | SWT.BORDER);
		mySQL_HOME.setEditable(false);
		// Forces a white background, because a non-editable text would otherwise look disabled.
		mySQL_HOME.setBackground(mySQL_HOME.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		formData = new FormData();
		formData.left = new FormAttachment(label, 5, 10);
		formData.right = new FormAttachment(85, 0);
		formData.top = new FormAttachment(0, 10);
		mySQL_HOME.setLayoutData(formData);
		mySQL_HOME.setText(PreferenceHelp.getString("mySQLHome", ""));
		
		chooseMySQLHome = new Button(composite, SWT.PUSH);
		chooseMySQLHome.setText("选择");
		formData = new FormData();
		formData.right = new FormAttachment(90, 20);
		formData.top = new FormAttachment(0, 10);
		chooseMySQLHome.setLayoutData(formData);
		
		label = new Label(composite, SWT.NONE);
		label.setText("DatabaseName: ");
		formData = new FormData();
		formData.left = new FormAttachment(0, 10);
		formData.top = new FormAttachment(0, 50);
		label.setLayoutData(formData);
		
		databaseName = new Text(composite, SWT.SINGLE | SWT.BORDER);
		formData = new FormData();
		formData.left = new FormAttachment(label, 5, 10);
		formData.right = new FormAttachment(50, 0);
		formData.top = new FormAttachment(0, 45);
		databaseName.setLayoutData(formData);
		databaseName.setText(PreferenceHelp.getString("databaseName", ""));
		
		// Registered after both text fields exist, so widgetSelected can read and set mySQL_HOME.
		chooseMySQLHome.addSelectionListener(this);
		return composite;
	}

	@Override
	public void init(IWorkbench workbench) {
		this.setPreferenceStore(JavaPlugin.getDefault().getPreferenceStore());
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		// Only the browse button is registered, but the source check ignores any other source.
		if (e.getSource().equals(chooseMySQLHome)) {
			DirectoryDialog tableDirectory = new DirectoryDialog(getShell());
			tableDirectory.setText("浏览目录");
			tableDirectory.setMessage("请选择一个目录");
			// The dialog opens at the current path; open returns null on cancel, which leaves the
			// field unchanged.
			tableDirectory.setFilterPath(mySQL_HOME.getText());
			String path = tableDirectory.open();
			if (path != null) {
				mySQL_HOME.setText(path);
			}
		}
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}
	
	@Override
	public boolean performOk() {
		// Stores both values as they stand, empty strings included, and always returns true so the
		// dialog may close.
		PreferenceHelp.setString("mySQLHome", mySQL_HOME.getText());
		PreferenceHelp.setString("databaseName", databaseName.getText());
		return true;
	}

}
