/*
 * Preference page whose content is a blank composite under FormLayout. The class also registers as
 * an SWT SelectionListener, but both selection callbacks and init have empty bodies. The
 * ignoredTable field starts as null and no shown method assigns it, so the page holds no settings
 * to store.
 */
package info.dravedor.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MergeDatabasePreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage, SelectionListener {

	private Table ignoredTable = null;

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		// 界面初始化
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FormLayout());
		
		
		
		return composite;
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {

	}

}
