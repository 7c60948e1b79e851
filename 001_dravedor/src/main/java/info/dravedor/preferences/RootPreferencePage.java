/*
 * Top-level preference page that shows only a welcome label in a RowLayout composite. The
 * constructor and init do nothing, so the page keeps no state and has no values to apply or store.
 */
package info.dravedor.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 工企插件的配置页
 * 
 */
public class RootPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	public RootPreferencePage() {
	}

	@Override
	public void init(IWorkbench workbench) {

	}

	@Override
	protected Control createContents(Composite parent) {
		Composite topComp = new Composite(parent, SWT.NONE);
		topComp.setLayout(new RowLayout());
		Label l1 = new Label(topComp, SWT.NONE);
		l1.setText("欢迎使用工企插件");
		return topComp;
	}

}
