/*
 * Builds a preference page that edits the table ignore rules kept in the merge database
 * configuration XML. createContents fills a checkbox table from the ignoretable children of the
 * ignoretables element, one row per rule: the check state is the enable flag and column 1 holds
 * the pattern. The Add, Editor and Remove buttons change only the table rows. performOk, which
 * Apply also calls, rebuilds the ignoretable elements from the rows and saves the configuration
 * through PreferenceStoreUtil. Because the table is created in createContents, that method must
 * run before performOk or any button handler.
 */
package info.dravedor.preferences;

import info.dravedor.util.PreferenceStoreUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 合并配置
 * 
 */
public class MergeConfig extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Assigned in createContents and read by performOk and all three button handlers, so those
	 * need createContents to have run first.
	 */
	private Table ignoredTable;

	@Override
	protected Control createContents(Composite parent) {
		// 界面初始化
		Composite composite = new Composite(parent, SWT.NONE);
		// Under FormLayout each child is placed by FormData attachments, either to the composite's
		// edges or to sibling controls.
		composite.setLayout(new FormLayout());

		Label label = new Label(composite, SWT.NONE);
		label.setText("表忽略规则");
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, 5);
		formData.top = new FormAttachment(0, 5);
		label.setLayoutData(formData);

		// SWT.CHECK gives every row a checkbox that carries the rule's enabled flag; SWT.SINGLE
		// keeps getSelectionIndex down to one index, or -1.
		ignoredTable = new Table(composite, SWT.CHECK
				| SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		ignoredTable.setHeaderVisible(true);
		ignoredTable.setLinesVisible(true);
		formData = new FormData();
		formData.left = new FormAttachment(label, 5, SWT.LEFT);
		// Stopping 90 pixels short of the right edge leaves room for the 60-pixel-wide button
		// column attached to the table's right side.
		formData.right = new FormAttachment(100, -90);
		formData.top = new FormAttachment(label, 5);
		// The bottom sits at 95% of the composite's height, not at a fixed pixel offset.
		formData.bottom = new FormAttachment(95);
		ignoredTable.setLayoutData(formData);

		// Column 0 is always given empty text because the checkbox shows the state; the pattern
		// lives in column 1, so every read and write uses getText(1).
		TableColumn c_active = new TableColumn(ignoredTable, SWT.CENTER);
		c_active.setText("启用");
		c_active.setWidth(45);
		TableColumn c_tablePatterns = new TableColumn(ignoredTable, SWT.LEFT);
		c_tablePatterns.setText("忽略规则");
		c_tablePatterns.setWidth(300);

		// 获取配置信息
		Element databaseConfig = PreferenceStoreUtil.getMergeDatabaseConfig();
		// A missing ignoretables element leaves the table empty; performOk creates it when saving.
		Element ignoretables = databaseConfig.element("ignoretables");
		if (ignoretables != null) {
			List<Element> elements = ignoretables.elements("ignoretable");
			for (Element element : elements) {
				TableItem item = new TableItem(ignoredTable, SWT.NONE);
				item.setText(new String[] { "",
						element.attributeValue("pattern", "") });
				// parseBoolean is true only for "true" (any case), so a missing or other enable
				// value shows the rule unchecked.
				item.setChecked(Boolean.parseBoolean(element.attributeValue("enable")));
			}
		}

		// 按钮操作
		Button addPattern = new Button(composite, SWT.PUSH);
		addPattern.setText("Add");
		// A fixed 60x30 Add button is top-aligned with the table; Editor and Remove stack below it
		// and match its left and right edges, so all three share its width.
		formData = new FormData(60, 30);
		formData.left = new FormAttachment(ignoredTable, 5);
		formData.top = new FormAttachment(ignoredTable, 0, SWT.TOP);
		addPattern.setLayoutData(formData);
		addPattern.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				MergeConfig.this.addIgnorePattern();
			}

		});

		Button editorPattern = new Button(composite, SWT.PUSH);
		editorPattern.setText("Editor");
		formData = new FormData();
		formData.top = new FormAttachment(addPattern, 5);
		formData.left = new FormAttachment(addPattern, 0, SWT.LEFT);
		formData.right = new FormAttachment(addPattern, 0, SWT.RIGHT);
		editorPattern.setLayoutData(formData);
		editorPattern.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				MergeConfig.this.editorIgnorePattern();
			}

		});

		Button removePattern = new Button(composite, SWT.PUSH);
		removePattern.setText("Remove");
		formData = new FormData();
		formData.top = new FormAttachment(editorPattern, 5);
		formData.left = new FormAttachment(editorPattern, 0, SWT.LEFT);
		formData.right = new FormAttachment(editorPattern, 0, SWT.RIGHT);
		removePattern.setLayoutData(formData);
		removePattern.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				MergeConfig.this.remoteIgnorePattern();
			}

		});

		return composite;
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	/**
	 * performApply()和performOk()
	 * performApply是点击应用按钮的时候执行
	 * performOk是点击确定按钮执行
	 */
	@Override
	protected void performApply() {
		// Apply and OK run the same rewrite and save.
		performOk();
	}

	@Override
	public boolean performOk() {
		// Only the ignoretables subtree is rewritten; other children of the configuration element
		// are left as they were.
		Element config = PreferenceStoreUtil.getMergeDatabaseConfig();
		Element ignoretables = config.element("ignoretables");
		if (ignoretables == null) {
			ignoretables = config.addElement("ignoretables");
		}

		// 清空配置信息
		List<Element> elements = ignoretables.elements("ignoretable");
		for (Element element : elements) {
			ignoretables.remove(element);
		}

		// 添加配置到配置文件中
		for (TableItem tableItem : ignoredTable.getItems()) {
			Element element = ignoretables.addElement("ignoretable");
			element.addAttribute("enable", Boolean.toString(tableItem
					.getChecked()));
			element.addAttribute("pattern", tableItem.getText(1));
		}

		// 保存配置
		PreferenceStoreUtil.setMergeDatabaseConfig(config);

		// Returning true lets the preference dialog accept the change.
		return true;
	}

	/**
	 * 添加忽略规则
	 */
	private void addIgnorePattern() {
		// The InputDialog runs the validator on each text change and disables OK while it returns
		// a message.
		InputDialog dialog = new InputDialog(getShell(), "添加规则", "表忽略规则(正则表达式)", null,
				new IInputValidator() {

					@Override
					public String isValid(String newText) {
						if (StringUtils.isBlank(newText)) {
							return "忽略规则不允许为空!";
						}

						for (TableItem tableItem : ignoredTable.getItems()) {
							// Input is trimmed but compared exactly and case-sensitively, so " abc
							// " counts as a duplicate of "abc" while "ABC" does not.
							if (newText.trim().equals(tableItem.getText(1))) {
								return "忽略规则重复";
							}
						}

						return null;
					}
				});

		if (dialog.open() == Dialog.OK) {
			// Trimming here stores the same text the validator compared.
			String pattern = dialog.getValue().trim();

			TableItem item = new TableItem(ignoredTable, SWT.NONE);
			item.setText(new String[] { "", pattern });
			// New rules start enabled.
			item.setChecked(true);
		}
	}

	/**
	 * 编辑忽略规则
	 */
	private void editorIgnorePattern() {
		int index = ignoredTable.getSelectionIndex();
		if (index == -1) {
			MessageDialog.openInformation(getShell(), "提示", "请选择需要编辑的规则!");
			return;
		}

		// The row object itself is kept, so its position and check state stay as they are while
		// only the pattern text changes.
		final TableItem tableItem = ignoredTable.getItem(index);
		String text = tableItem.getText(1);

		InputDialog dialog = new InputDialog(getShell(), "添加规则", "表忽略规则",
				text, new IInputValidator() {

					@Override
					public String isValid(String newText) {
						if (StringUtils.isBlank(newText)) {
							return "忽略规则不允许为空!";
						}

						for (TableItem tableItem : ignoredTable.getItems()) {
							if (newText.trim().equals(tableItem.getText(1))) {
								return "忽略规则重复";
							}
						}

						return null;
					}
				});

		if (dialog.open() == Dialog.OK) {
			String pattern = dialog.getValue().trim();
			// Setting the column texts does not touch the checkbox, so the rule keeps its enabled
			// flag.
			tableItem.setText(new String[] { "", pattern });
		}
	}

	/**
	 * 移除规则
	 */
	private void remoteIgnorePattern() {
		int index = ignoredTable.getSelectionIndex();
		if (index == -1) {
			MessageDialog.openInformation(getShell(), "提示", "请选择需要移除的规则!");
			return;
		}

		// Removal affects only the table; the configuration changes only when performOk runs.
		ignoredTable.remove(index);
	}

}
