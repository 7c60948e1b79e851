/*
 * Shows a modal dialog that packs source-deployed solution extensions into ".app.ext" archives,
 * either one extension or a checked batch, and can optionally tag each one in SVN. run builds the
 * form and its listeners, taking versions from SolutionExtensionDefinitionManager. buttonOK
 * gathers a name-to-version map, validates it through checkVersion and the description rules, then
 * hands it to a background thread. That thread checks references and file locks, runs
 * PackExtLayer.pack per extension, rolls back Extension.xml on failure and re-resolves layers. The
 * widget fields are filled by run, read by the handlers, and touched from the worker only through
 * Display.syncExec or asyncExec.
 */
package dravedor.gdt.actions.extension;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ant.AntBuildFailException;
import dravedor.gdt.ant.PackExtLayer;
import dravedor.gdt.ant.ui.AntBuildResultDialog;
import dravedor.gdt.svn.SVNClient;
import dravedor.gdt.svn.SVNTagHistoryDialog;
import dravedor.gdt.ui.NodeRelationErrorDialog;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.ActionsUtil;
import dravedor.gdt.util.EclipsePluginUtils;
import info.dravedor.util.Images;
import dravedor.gdt.util.PackReferenceCheck;
import dravedor.gdt.util.PackageConstant;
import dravedor.gdt.util.RelationError;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.tmatesoft.svn.core.SVNURL;

/**
 * Each call to run creates a new shell and reassigns every widget field, so openSVNHistory and
 * buttonOK always act on the most recently opened dialog.
 */
public class PackExtensionAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Display values of the pack-type combo; packTypeEditor's value is compared against SinglePack
	 * both when switching layouts and in buttonOK to choose single or batch mode.
	 */
	private static final String SinglePack = "单个打包";
	private static final String MultiPack = "批量打包";

	/**
	 * These widgets are created in run and shared with openSVNHistory, buttonOK and the packaging
	 * thread, so none of those may be used before run has executed.
	 */
	private Shell shell;
	private ComboEditor packTypeEditor;
	private ComboEditor solutionNameEditor;
	private StringEditor packVersionEditor;
	private Table extensionTable;
	private BooleanEditor markVersionEditor;
	private StringEditor versionDescEditor;
	private ProgressBar progressBar;
	private ImageButton svnTagsButton;
	private Button buttonOK;

	/**
	 * Builds the whole form top to bottom, fills the batch table from the extension manager, wires
	 * the mode switch, and selects single mode only at the end, once every widget the listeners
	 * touch exists.
	 */
	@Override
	public void run(IAction action) {

		Display display = Display.getCurrent();
		Shell parent = display.getActiveShell();
		// The shell is application-modal over the active workbench shell, and SWT.CLOSE gives it
		// only a close button.
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("扩展打包");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(520), SWTUtils.zoom(400));

		packTypeEditor = new ComboEditor(shell, "打包类型", new String[] { SinglePack, MultiPack });
		packTypeEditor.setLabelRatio(30);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		// The combo ends at 35% of the shell width; solutionNameEditor is laid out to its right on
		// the same row.
		formData.right = new FormAttachment(35);
		packTypeEditor.setLayoutData(formData);

		solutionNameEditor = new ComboEditor(shell, "扩展名称");
		solutionNameEditor.setLabelRatio(30);
		solutionNameEditor.rightLayoutData(packTypeEditor, 10, 75, 0, true);
		// Only default-selection events reach this lambda; the history button is otherwise enabled
		// by the table-filling loop further down.
		solutionNameEditor.addSelectionListener(SelectionListener.widgetDefaultSelectedAdapter(e -> {
			if (StringUtils.isBlank(solutionNameEditor.getValue())) {
				svnTagsButton.setEnabled(false);
			} else {
				svnTagsButton.setEnabled(true);
			}
		}));

		// Kept as a read-only local because only the listeners below, which capture it, ever write
		// to it.
		StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
		currentVersionEditor.setLabelRatio(30);
		currentVersionEditor.setEditable(false);
		currentVersionEditor.setRequired(false);
		currentVersionEditor.belowLayoutData(packTypeEditor, 10, true);

		packVersionEditor = new StringEditor(shell, "打包版本");
		packVersionEditor.setLabelRatio(32);
		packVersionEditor.setRequired(true);
		packVersionEditor.belowLayoutData(solutionNameEditor, 10, -20, true);
		// Both version fields are cleared first, so a blank name or an unknown extension leaves
		// them empty. Otherwise the current version is shown and the next one is proposed by
		// normalising it and adding one to its last segment. For example, "2" becomes "2.0.0" and
		// then "2.0.1", and "1.0.09" gives "09" + 1 = "10", so "1.0.10".
		solutionNameEditor.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				currentVersionEditor.setValue("");
				packVersionEditor.setValue("");
				String extName = solutionNameEditor.getValue();
				if (StringUtils.isNotBlank(extName)) {
					SolutionExtensionDefinitionManager extensionManager = ObjectContainer
							.getInstance(SolutionExtensionDefinitionManager.class);
					SolutionExtensionDefinition solutionExtension = extensionManager.getSolutionExtension(extName);
					if (solutionExtension != null) {
						String currentVersion = solutionExtension.getExtensionVersion();
						currentVersionEditor.setValue(solutionExtension.getExtensionVersion());
						String packVersion = currentVersion;
						packVersion = formatVersion(packVersion);
						// The value comes from formatVersion, which returns exactly three
						// dot-separated numbers with a non-zero leading digit, and that satisfies
						// this pattern.
						if (packVersion.matches("[1-9][0-9]*(\\.[0-9]+)+$")) {
							String currentSubversion = packVersion.substring(packVersion.lastIndexOf(".") + 1);
							String packSubversion = String.valueOf(Integer.parseInt(currentSubversion) + 1);
							// The increment can only come out shorter when the old segment had
							// leading zeros. For example "007" parses to 7, becomes "8", and is
							// passed to StringHelper.long2str with the old width of 3.
							if (packSubversion.length() < currentSubversion.length()) {
								packSubversion = StringHelper.long2str(Long.parseLong(packSubversion),
										currentSubversion.length());
							}
							packVersion = packVersion.substring(0, packVersion.lastIndexOf(".") + 1) + packSubversion;
						}
						packVersionEditor.setValue(packVersion);
					}
				}
			}
		});

		// The history button starts disabled and is stretched to the height of packVersionEditor,
		// placed 5 units to its right.
		svnTagsButton = new ImageButton(shell, Images.loadImage("/svn/svn_history.gif"), Images.loadImage("/svn/svn_history.gif"));
		svnTagsButton.setEnabled(false);
		formData = new FormData();
		formData.left = new FormAttachment(packVersionEditor, SWTUtils.zoom(5), SWT.RIGHT);
		formData.top = new FormAttachment(packVersionEditor, SWTUtils.zoom(1), SWT.TOP);
		formData.bottom = new FormAttachment(packVersionEditor, SWTUtils.zoom(-1), SWT.BOTTOM);
		svnTagsButton.setLayoutData(formData);
		svnTagsButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openSVNHistory));

		// The mark flag starts false and is made read-only. The worker reads its value to decide
		// whether it runs the SVN pre-check and the tag step.
		markVersionEditor = new BooleanEditor(shell, "版本标记");
		markVersionEditor.setLabelRatio(70);
		markVersionEditor.setRequired(false);
		markVersionEditor.rightLayoutData(svnTagsButton, 10, 100, -10, true);
		markVersionEditor.setValue(false);
		markVersionEditor.setEditable(false);

		// In single mode the packed versions are described in this box, and in batch mode it is
		// hidden, although the worker still passes its text to SVN tagging.
		versionDescEditor = new StringEditor(shell, "版本说明", true);
		versionDescEditor.setLabelRatio(12);
		versionDescEditor.setMessage("描述版本更新内容");
		formData = new FormData();
		formData.top = new FormAttachment(currentVersionEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-50));
		versionDescEditor.setLayoutData(formData);
		// buttonOK compares the description against this exact template and refuses to pack if it
		// is unchanged, so both literals must be edited together.
		versionDescEditor.setValue("【新增】\r\n" + "1、新增xxxx；\r\n" + "2、新增xxxx；\r\n" + "\r\n" + "【调整】\r\n" + "1、调整xxx;\r\n" + "2、调整xxx;\r\n"
				+ "\r\n" + "【删除】\r\n" + "1、删除xxx;\r\n" + "2、删除xxx;");

		// The checkable table occupies the same area as the description box and is hidden until
		// batch mode is chosen.
		extensionTable = new Table(shell, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION | SWT.V_SCROLL);
		extensionTable.setHeaderVisible(true);
		extensionTable.setLinesVisible(true);
		extensionTable.setVisible(false);
		formData = new FormData();
		formData.top = new FormAttachment(packTypeEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-50));
		extensionTable.setLayoutData(formData);

		// The header's data holds the check state to apply on the next click, starting as true.
		// The first click checks every row and stores false, and the second unchecks them and
		// stores true.
		TableColumn selectColumn = new TableColumn(extensionTable, SWT.CENTER);
		selectColumn.setWidth(SWTUtils.zoom(30));
		selectColumn.setImage(Images.loadImage("/select/select_None.png"));
		selectColumn.setData(true);
		selectColumn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			boolean checked = (boolean) selectColumn.getData();
			Arrays.stream(extensionTable.getItems()).forEach(item -> {
				item.setChecked(checked);
			});
			selectColumn.setData(checked ? false : true);
			selectColumn.setImage(checked ? Images.loadImage("/select/select_All.png")
					: Images.loadImage("/select/select_None.png"));
		}));

		// Column indexes matter: 1 holds the extension name and 3 the target version, which are
		// the two cells buttonOK reads.
		TableColumn solutionColumn = new TableColumn(extensionTable, SWT.NONE);
		solutionColumn.setWidth(SWTUtils.zoom(200));
		solutionColumn.setText("扩展名称");

		TableColumn currentVersionColumn = new TableColumn(extensionTable, SWT.NONE);
		currentVersionColumn.setWidth(SWTUtils.zoom(90));
		currentVersionColumn.setText("当前版本");

		TableColumn targetVersionColumn = new TableColumn(extensionTable, SWT.NONE);
		targetVersionColumn.setWidth(SWTUtils.zoom(90));
		targetVersionColumn.setText("打包版本");

		// 非右键点击时编辑最后一列单元格
		extensionTable.addMouseListener(new MouseAdapter() {
			// A single TableEditor is reused for every edit. The Text from any previous edit is
			// disposed before a new one is attached.
			private final TableEditor editor = new TableEditor(extensionTable);

			public void mouseDown(MouseEvent e) {
				TableItem[] selections = extensionTable.getSelection();
				if (selections.length == 0) {
					return;
				}
				TableItem select = selections[0];
				// Right-button presses (button 3) never start an edit.
				if (e.button == 3 && select != null) {
					return;
				}
				int count = extensionTable.getSelectionCount();
				if (count == 0) {
					return;
				}
				final TableItem item = extensionTable.getItem(extensionTable.getSelectionIndex());
				Point point = new Point(e.x, e.y);
				// The last column, index 3, holds the target version. Clicks outside that cell's
				// bounds leave the row untouched.
				final int selectCol = extensionTable.getColumnCount() - 1;
				// 只编辑最后一列
				Rectangle rect = item.getBounds(selectCol);
				if (!rect.contains(point)) {
					return;
				}
				Control oldEditor = editor.getEditor();
				// 释放原来的Text
				if (oldEditor != null) {
					oldEditor.dispose();
				}
				final Text changeItemText = new Text(extensionTable, SWT.NONE);
				changeItemText.computeSize(SWT.DEFAULT, extensionTable.getItemHeight());
				editor.grabHorizontal = true;
				editor.minimumHeight = changeItemText.getSize().y;
				editor.minimumWidth = changeItemText.getSize().x;
				editor.setEditor(changeItemText, item, selectCol);
				// 可编辑
				changeItemText.setEditable(true);
				// 强制获得焦点
				changeItemText.forceFocus();
				changeItemText.setFont(item.getFont());
				changeItemText.setText(item.getText(selectCol));
				changeItemText.selectAll();
				// Losing focus and pressing Enter both write the text back into the cell and
				// dispose the editor, so any edit that is left is kept.
				changeItemText.addFocusListener(new FocusAdapter() {
					public void focusLost(FocusEvent focusevent) {
						select.setText(selectCol, changeItemText.getText());
						changeItemText.dispose();
					}
				});
				changeItemText.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						// 处理回车事件
						if (e.keyCode == SWT.CR) {
							select.setText(selectCol, changeItemText.getText());
							changeItemText.dispose();
						}
					}
				});
			}
		});

		// Only extensions whose deployment mode is Source are listed, matching the filter the
		// single-mode combo uses.
		SolutionExtensionDefinitionManager extensionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);
		extensionManager.getSolutionExtensions().stream()
				.filter(extension -> extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)
				.forEach(extension -> {

					TableItem item = new TableItem(extensionTable, SWT.NONE);
					item.setText(0, "");
					item.setText(1, extension.getSolutionName());
					String currentVersion = extension.getExtensionVersion();
					// Every row also writes to the single-mode version fields and enables the
					// history button, so after the loop those fields hold the last listed
					// extension's values.
					currentVersionEditor.setValue(currentVersion);
					svnTagsButton.setEnabled(true);

					item.setText(2, currentVersion);
					// The target cell gets the normalised current version without any increment.
					// For example "1.2" is shown as "1.2.0", and a blank version as "1.0.0".
					String packVersion = currentVersion;
					packVersion = formatVersion(packVersion);
					packVersion.matches("[1-9][0-9]*(\\.[0-9]+)+$");
					item.setText(3, packVersion);

					packVersionEditor.setValue(packVersion);
				});

		SWTUtils.editorTableCell(extensionTable, 3);

		buttonOK = new Button(shell, SWT.PUSH);
		buttonOK.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		buttonOK.setLayoutData(formData);
		buttonOK.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));

		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.top = new FormAttachment(buttonOK, 0, SWT.TOP);
		formData.left = new FormAttachment(55);
		buttonCancel.setLayoutData(formData);
		// Cancel only closes the shell; nothing is packed or rolled back.
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

		// Single mode shows the combo, version fields and description, and refills the combo from
		// the Source extensions, selecting the first. Batch mode hides them and moves
		// packVersionEditor beside the type combo, where it serves as the fallback version for
		// rows whose target cell is blank. shell.layout applies the changed layout data.
		packTypeEditor.addModifyListener(e -> {
			String packType = packTypeEditor.getValue();
			if (SinglePack.equals(packType)) {
				solutionNameEditor.setVisible(true);
				packVersionEditor.belowLayoutData(solutionNameEditor, 10, -20, true);
				currentVersionEditor.setVisible(true);
				markVersionEditor.setVisible(true);
				versionDescEditor.setVisible(true);
				extensionTable.setVisible(false);

				SolutionExtensionDefinitionManager extensionManager2 = ObjectContainer
						.getInstance(SolutionExtensionDefinitionManager.class);
				String[] solutionNames = extensionManager2.getSolutionExtensions().stream()
						.filter(extension -> extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)
						.map(extension -> extension.getSolutionName()).toArray(String[]::new);
				solutionNameEditor.setItems(solutionNames);
				// With no Source extensions the combo stays empty and non-default.
				if (solutionNames != null && solutionNames.length > 0) {
					solutionNameEditor.setValue(solutionNames[0]);
					solutionNameEditor.setEditable(true);
				}
			} else {
				solutionNameEditor.setVisible(false);
				packVersionEditor.rightLayoutData(packTypeEditor, 10, 75, 0, true);
				currentVersionEditor.setVisible(false);
				extensionTable.setVisible(true);
				versionDescEditor.setVisible(false);
			}
			shell.layout();
		});

		// A 5-unit indeterminate bar along the bottom edge, shown only while the packaging thread
		// runs.
		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom = new FormAttachment(100, 0);
		progressBar.setLayoutData(formData);
		progressBar.setVisible(false);

		showInScreenCenter(shell);

		// Setting the type last means the mode listener can safely touch every widget created
		// above.
		packTypeEditor.setValue(SinglePack);
	}

	/**
	 * Maps the extension name to its layer directory under the dravedor dir and asks SVN for that
	 * working copy's repository root. It then opens the tag history at tags/ext/<name>, the same
	 * tag path markTagByWC is given. Any failure, including a directory that is not a working
	 * copy, is shown as a message.
	 */
	private void openSVNHistory(SelectionEvent e) {
		String solutionName = solutionNameEditor.getValue();
		if (StringUtils.isBlank(solutionName)) {
			return;
		}
		try {
			SVNClient svnUtils = SVNClient.get();
			File dravedorDir = FrameworkEnvironment.getDravedorDir();
			File layer = new File(dravedorDir,
					String.format("Project/Server/DravedorERP/WEB-INF/layers/ext/%s", solutionName));
			SVNURL rootURL = svnUtils.getRepositoryRootURL(layer);
			// The false argument tells SVNKit that the appended path is not already URI-encoded.
			SVNURL layerURL = rootURL.appendPath("/tags/ext/" + solutionName, false);
			SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(layerURL);
			historyDialog.open();
		} catch (Exception e1) {
			MessageDialog.openInformation(shell, "提示", e1.getMessage());
		}
	}

	/**
	 * Returns false after showing a message for a blank version or one rejected by
	 * PackageConstant.versionCheck; the message asks for the x.y.z form.
	 */
	private boolean checkVersion(String packVersion) {
		if (StringUtils.isBlank(packVersion)) {
			MessageDialog.openInformation(shell, "提示", "打包版本不允许为空");
			return false;
		}
		if (!PackageConstant.versionCheck(packVersion)) {
			MessageDialog.openInformation(shell, "提示", "应用版本不符合版本规范x.y.z (示例：1.0.0)");
			return false;
		}
		return true;
	}

	/**
	 * Builds a map from extension name to version. Single mode puts one entry, and batch mode puts
	 * one per checked row, using the row's cell or else packVersionEditor's value. Because it is a
	 * HashMap, packaging follows hash order rather than table order, and repeated names keep the
	 * last version.
	 */
	private void buttonOK(SelectionEvent event) {
		String packType = packTypeEditor.getValue();
		String packVersion = packVersionEditor.getValue();
		Map<String, String> packExtensions = new HashMap<>();
		if (SinglePack.equals(packType) && StringUtils.isNotBlank(solutionNameEditor.getValue())) {
			packExtensions.put(solutionNameEditor.getValue(), packVersion);
		} else {
			TableItem[] items = extensionTable.getItems();
			if (items != null && items.length > 0) {
				Arrays.stream(items).filter(TableItem::getChecked).forEach(t -> {
					String itemVersion = t.getText(3);
					if (StringUtils.isBlank(itemVersion)) {
						itemVersion = packVersion;
					}
					packExtensions.put(t.getText(1), itemVersion);
				});
			}

		}

		// Stops with a message when no extension was chosen or checked.
		if (packExtensions.isEmpty()) {
			MessageDialog.openInformation(shell, "提示", "打包的扩展不允许为空");
			return;
		}

		boolean check = true;
		// Validation stops at the first bad version, so only one message is shown.
		for (String version : packExtensions.values()) {
			check = checkVersion(version);
			if (!check) {
				return;
			}
		}

		boolean markVersion = markVersionEditor.getValue();
		String description = versionDescEditor.getValue();
		// The description is required, and must differ from the template, only in single mode.
		if (SinglePack.equals(packType)) {
			if (StringUtils.isBlank(description)) {
				MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
				return;
			}
			if (description.equals("【新增】\r\n" + "1、新增xxxx；\r\n" + "2、新增xxxx；\r\n" + "\r\n" + "【调整】\r\n" + "1、调整xxx;\r\n"
					+ "2、调整xxx;\r\n" + "\r\n" + "【删除】\r\n" + "1、删除xxx;\r\n" + "2、删除xxx;")) {
				MessageDialog.openInformation(shell, "提示", "请填写版本说明");
				return;
			}

		}

		// OK is disabled and the bar shown before the thread starts; the worker's finally block
		// restores both.
		buttonOK.setEnabled(false);
		progressBar.setVisible(true);
		// Packaging runs off the UI thread so the dialog keeps repainting. Widget access from here
		// goes through Display.getDefault().syncExec or asyncExec, because SWT widgets belong to
		// the UI thread.
		new Thread(() -> {

			// Workspace auto-build is switched off for the run and turned back on in finally only
			// if it was on at the start.
			boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
			if (automaticallyBuild) {
				EclipsePluginUtils.disableAutomaticallyBuild();
			}
			PackExtLayer packExtLayer = null;
			List<File> tempDirs = new ArrayList<>();
			try {
				// References across all chosen extensions are checked before anything is packed.
				// Any error opens a dialog asynchronously and returns, and the finally block still
				// restores the UI.
				List<RelationError> checkRelations = new PackReferenceCheck().checkExts(packExtensions);
				if (!checkRelations.isEmpty()) {
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							NodeRelationErrorDialog dialog = new NodeRelationErrorDialog(shell, "存在错误的节点引用",
									checkRelations);
							dialog.open();

						}
					});
					return;
				}
				File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
				// Extensions are packed one after another. A failure aborts the remaining ones,
				// while archives already produced stay in place.
				for (String solutionName : packExtensions.keySet()) {
					log.info(String.format("打包应用扩展%s", solutionName));
					// The six inputs checked for locks and tagging are the server lib, model and
					// Extension.xml, the server layer project, the client layer, and the client
					// layer project sources.
					File[] sourceFiles = new File[] { new File(projectDir,
							String.format("/Server/DravedorERP/WEB-INF/layers/ext/%s/binary/lib", solutionName)),
							new File(projectDir,
									String.format("/Server/DravedorERP/WEB-INF/layers/ext/%s/model", solutionName)),
							new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/ext/%s/%s",
									solutionName, "Extension.xml")),
							new File(projectDir, String.format("/Server/LayerProject/ext_%s", solutionName)),
							new File(projectDir, String.format("/Client/DravedorERP/layers/ext/%s", solutionName)),
							new File(projectDir, String.format("/Client/LayerProject/src/ext_%s", solutionName)) };

					long beginTime = System.currentTimeMillis();
					// Locks on the sources and on the target BakProject/<name>.app.ext archive are
					// checked first, and the time taken is logged.
					ActionsUtil.checkFileOccupation(sourceFiles);
					File zipFile = new File(FrameworkEnvironment.getDravedorDir(),
							String.format("BakProject/%s%s", solutionName, ".app.ext"));
					ActionsUtil.checkFileOccupation(zipFile);
					long endTime = System.currentTimeMillis();
					log.info("检查文件占用时间花费：" + (endTime - beginTime) + "ms");

					// The SVN pre-check runs before packing, so a failing extension never produces
					// an archive. On failure the UI is restored here and the thread returns.
					if (markVersion) {
						try {
							SVNClient.get().checkBeforeMark(sourceFiles);
						} catch (Exception e) {
							log.error("版本标记错误", e);
							Display.getDefault().syncExec(() -> {
								progressBar.setVisible(false);
								buttonOK.setEnabled(true);
								MessageDialog.openInformation(shell, "提示", e.getMessage());
							});
							return;
						}
					}

					SolutionExtensionDefinitionManager extensionManager = ObjectContainer
							.getInstance(SolutionExtensionDefinitionManager.class);
					SolutionExtensionDefinition extensionDefinition = extensionManager
							.getSolutionExtension(solutionName);
					// Extension.xml is copied first so the catch block can restore it if packing
					// or tagging fails. The copy is deleted in finally whichever way the block
					// ends.
					File xmlFile = new File(extensionDefinition.getSolutionExtensionDir() + "/Extension.xml");
					File tempXmlFile = ActionsUtil.backupTempXml(xmlFile);

					try {
						// The temp directory is recorded only after pack returns, and the outer
						// finally deletes every recorded directory.
						packExtLayer = new PackExtLayer(solutionName, packExtensions.get(solutionName));
						packExtLayer.pack();
						tempDirs.add(packExtLayer.getTempDir());

						if (markVersion) {
							try {
								// The tag path is /ext/<name>/<version>, for example
								// "/ext/Foo/1.0.1". The description text becomes the tag message.
								SVNClient.get().markTagByWC(sourceFiles,
										String.format("/ext/%s/%s", solutionName, packExtensions.get(solutionName)),
										description);
							} catch (Exception ex) {
								throw new RuntimeException(
										String.format("应用扩展%s标记SVN版本错误", solutionName), ex);
							}
						}
					} catch (Exception e) {
						// Rollback restores the XML, removes the <name>.app.ext archive and
						// re-resolves layers. If the rollback itself fails, a RuntimeException
						// carrying both messages replaces the original exception; otherwise the
						// original is rethrown.
						try {
							ActionsUtil.rollbackXmlAndDelete(tempXmlFile, xmlFile,
									String.format("%s%s", solutionName, ".app.ext"));
							LayerDefinationManager layerDefinationManager = ObjectContainer
									.getInstance(LayerDefinationManager.class);
							layerDefinationManager.resolveLayers();
						} catch (Exception ce) {
							throw new RuntimeException(e.getMessage() + "\n" + ce.getMessage());
						}
						throw e;
					} finally {
						// 删除临时xml文件
						if (tempXmlFile != null && tempXmlFile.exists()) {
							ActionsUtil.deleteTempXmlFile(tempXmlFile);
						}
					}

				}

				// Layers are re-resolved once after every extension is packed, and then the
				// success message closes the dialog.
				LayerDefinationManager layerDefinationManager = ObjectContainer
						.getInstance(LayerDefinationManager.class);
				layerDefinationManager.resolveLayers();

				Display.getDefault().syncExec(() -> {
					MessageDialog.openInformation(shell, "提示", "扩展打包完成");
					shell.close();
				});
			} catch (AntBuildFailException e) {
				Display.getDefault().syncExec(() -> {
					AntBuildResultDialog dialog = new AntBuildResultDialog(shell, e);
					dialog.open();
				});
			} catch (Throwable ex) {
				log.error("打包扩展错误", ex);
				ActionsUtil.showExceptionDialog(shell, "提示", "扩展打包错误：" + ex.getMessage(), ex);
			} finally {
				// This runs on every exit path, including the early returns: it restores
				// auto-build, quietly deletes the temp directories and re-enables the form.
				if (automaticallyBuild) {
					EclipsePluginUtils.enableAutomaticallyBuild();
				}
				for (File tempDir : tempDirs) {
					FileUtils.deleteQuietly(tempDir);
				}
				Display.getDefault().syncExec(() -> {
					progressBar.setVisible(false);
					buttonOK.setEnabled(true);
				});
			}

		}).start();

	}

	private String formatVersion(String version) {
		if (StringUtils.isBlank(version)) {
			return "1.0.0";
		}
		if (version.matches("^[1-9][0-9]*(\\.\\d+){2}")) {
			return version;
		} else if (version.matches("^[1-9][0-9]*(\\.\\d+){1}")) {
			return version + ".0";
		} else if (version.matches("^[1-9][0-9]*")) {
			return version + ".0.0";
		}
		return "1.0.0";
	}

}
