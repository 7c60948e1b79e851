/*
 * Preference page for HQL editing: check boxes for dynamic syntax checking and syntax
 * highlighting, plus a colour picker for three highlight categories. The category list and colour
 * selector are enabled only while highlighting is checked. Selecting a category loads its stored
 * colour into the selector. Picking a colour writes it immediately through PreferenceStoreUtil, so
 * a later Cancel does not undo it. The two check boxes, by contrast, are saved only in performOk.
 * widgetSelected routes each event by comparing its source with the stored widgets.
 */
package info.dravedor.preferences;

import info.dravedor.util.PreferenceStoreUtil;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class HqlConfigPage extends PreferencePage implements IWorkbenchPreferencePage,SelectionListener {
	
	private Button dynamic = null;
	private Button highlighting = null;
	private Button bt_choiceDataType = null;
	private Button bt_choicetables = null;
	private Button colorButton = null;
	
	private Text dataType = null;
	private Text tables = null;
	
	private List hqlColorList = null;
	
	/**
	 * Wraps a push button; colorButton is that button, used both for layout and to detect colour
	 * picks.
	 */
	private ColorSelector colorEditor;
	
	/**
	 * These labels are both the list items and the keys the branches match on, so a label change
	 * keeps display and matching in step.
	 */
	public static final String tableColor = "表名颜色";
	public static final String tablealiasColor = "表别名颜色";
	public static final String tablefieldColor = "字段名名颜色";
	
	@Override
	protected Control createContents(Composite parent) {
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FormLayout());
		dynamic = new Button(composite, SWT.CHECK);
		dynamic.setText("动态HQL语法检查");
		dynamic.setSelection(PreferenceStoreUtil.isDynamicCheck());//获得动态检查是否被选中
		FormData formData = new FormData();
		formData.left = new FormAttachment(1);
		formData.top = new FormAttachment(1);
		dynamic.setLayoutData(formData);
		
		highlighting = new Button(composite, SWT.CHECK);
		highlighting.setText("HQL语法高亮");
		formData = new FormData();
		formData.left = new FormAttachment(dynamic, 0, SWT.LEFT);
		formData.top = new FormAttachment(dynamic, 5);
		highlighting.setLayoutData(formData);
		Group group = new Group(composite, SWT.NONE);
		group.setText("颜色选项");
		group.setLayout(new FormLayout());
		formData = new FormData();
		formData.left = new FormAttachment(highlighting, 0, SWT.LEFT);
		formData.right = new FormAttachment(90);
		formData.top = new FormAttachment(highlighting, 5);
		group.setLayoutData(formData);
		
		hqlColorList = new List(group, SWT.SINGLE|SWT.BORDER);
		// The item order makes index 0 the table-name entry, which every setSelection(0) below
		// relies on.
		hqlColorList.setItems(new String[]{tableColor,tablealiasColor,tablefieldColor});
		hqlColorList.setEnabled(false);
		formData = new FormData();
		formData.left = new FormAttachment(2);
		formData.right = new FormAttachment(40);
		formData.top = new FormAttachment(5);
		formData.bottom = new FormAttachment(95);
		hqlColorList.setLayoutData(formData);
		
		colorEditor = new ColorSelector(group);
		colorEditor.setEnabled(false);
		colorButton = colorEditor.getButton();
		formData = new FormData();
		formData.left = new FormAttachment(hqlColorList, 10);
		colorButton.setLayoutData(formData);
		
		// Listeners are added before the initial state is set, but programmatic setSelection does
		// not fire selection events, so the enabled state is applied explicitly below.
		highlighting.addSelectionListener(this);
		hqlColorList.addSelectionListener(this);
		// Registered after the ColorSelector's own handler on the same button, so when this runs
		// the selector already holds the colour chosen in its dialog.
		colorButton.addSelectionListener(this);
		
		highlighting.setSelection(PreferenceStoreUtil.isHQLHighlighting());
		// Mirrors the checked branch of widgetSelected: index 0 is always selected, so the
		// table-name colour is the one loaded at start.
		if (highlighting.getSelection()) {
			hqlColorList.setEnabled(true);
			hqlColorList.setSelection(0);
			colorEditor.setEnabled(true);
			String select = hqlColorList.getSelection()[0];
			if (tableColor.equals(select)) {
				//设置初始化的颜色
				colorEditor.setColorValue(PreferenceStoreUtil.getTableNameColor().getRGB());
			}else if (tablealiasColor.equals(select)) {
				//设置初始化的颜色
				colorEditor.setColorValue(PreferenceStoreUtil.getTableAliasColor().getRGB());
			}else if (tablefieldColor.equals(select)) {
				//设置初始化的颜色
				colorEditor.setColorValue(PreferenceStoreUtil.getTableFieldColor().getRGB());
			}
		}
		
		return composite;
	}
	
	@Override
	public void init(IWorkbench workbench) {
		this.setPreferenceStore(JavaPlugin.getDefault().getPreferenceStore());
	}
	
	@Override
	protected void performDefaults() {
		super.performDefaults();
	}
	
	@Override
	public boolean performOk() {
		// The check boxes are persisted only here; colours were already saved as they were picked.
		PreferenceStoreUtil.setDynamicCheck(dynamic.getSelection());
		PreferenceStoreUtil.setHQLHighlighting(highlighting.getSelection());
		return super.performOk();
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		Object source = e.getSource();
		if (source.equals(highlighting)) {
			if (highlighting.getSelection()) {
				hqlColorList.setEnabled(true);
				hqlColorList.setSelection(0);
				colorEditor.setEnabled(true);
				String select = hqlColorList.getSelection()[0];
				if (tableColor.equals(select)) {
					//设置初始化的颜色
					colorEditor.setColorValue(PreferenceStoreUtil.getTableNameColor().getRGB());
				}else if (tablealiasColor.equals(select)) {
					//设置初始化的颜色
					colorEditor.setColorValue(PreferenceStoreUtil.getTableAliasColor().getRGB());
				}else if (tablefieldColor.equals(select)) {
					//设置初始化的颜色
					colorEditor.setColorValue(PreferenceStoreUtil.getTableFieldColor().getRGB());
				}
			}else {
				hqlColorList.setEnabled(false);
				colorEditor.setEnabled(false);
				// Clears the list selection, so reenabling highlighting starts again from the
				// first category.
				hqlColorList.setSelection(-1);
			}
		}else if (source.equals(hqlColorList)) {
			int i = hqlColorList.getSelectionIndex();
			// Nothing is selected, so the selector is disabled and the method returns before
			// getSelection()[0] would index an empty array.
			if (i==-1) {
				colorEditor.setEnabled(false);
				return;
			}
			colorEditor.setEnabled(true);
			String select = hqlColorList.getSelection()[0];
			
			if (tableColor.equals(select)) {
				//设置初始化的颜色
				colorEditor.setColorValue(PreferenceStoreUtil.getTableNameColor().getRGB());
			}else if (tablealiasColor.equals(select)) {
				//设置初始化的颜色
				colorEditor.setColorValue(PreferenceStoreUtil.getTableAliasColor().getRGB());
			}else if (tablefieldColor.equals(select)) {
				//设置初始化的颜色
				colorEditor.setColorValue(PreferenceStoreUtil.getTableFieldColor().getRGB());
			}
		}else if (source.equals(bt_choiceDataType)) {
			DirectoryDialog tableDirectory = new DirectoryDialog(getShell());
			tableDirectory.setText("浏览目录");
			tableDirectory.setMessage("请选择一个目录");
			tableDirectory.setFilterPath(dataType.getText());
			String path = tableDirectory.open();
			if (path != null) {
				dataType.setText(path);
			}
		}else if (source.equals(bt_choicetables)) {
			DirectoryDialog tableDirectory = new DirectoryDialog(getShell());
			tableDirectory.setText("浏览目录");
			tableDirectory.setMessage("请选择一个目录");
			tableDirectory.setFilterPath(tables.getText());
			String path = tableDirectory.open();
			if (path != null) {
				tables.setText(path);
			}
		}else if (source.equals(colorButton)){
			// The colour button is enabled only in branches that have just ensured a selected
			// category, so getSelection()[0] has an element here.
			RGB rgb = colorEditor.getColorValue();
			if (rgb != null){
				// The selected label decides which of the three stored colours the new RGB
				// replaces; for example, with the alias label selected, only the alias colour
				// changes.
				String select = hqlColorList.getSelection()[0];
				if (tableColor.equals(select)) {
					//保存选择的颜色
					PreferenceStoreUtil.setTableNameColor(rgb);
				}else if (tablealiasColor.equals(select)) {
					//保存选择的颜色
					PreferenceStoreUtil.setTableAliasColor(rgb);
				}else if (tablefieldColor.equals(select)) {
					//保存选择的颜色
					PreferenceStoreUtil.setTableFieldColor(rgb);
				}
			}
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

}
