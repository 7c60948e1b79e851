/*
 * Shows a small dialog where the user picks a backup folder, either inside the workspace or
 * anywhere on disk, then archives the data dictionary XML files there. run builds the shell with
 * two radio groups and an OK/Cancel bar. Radio clicks go through setActiveGroup, which records the
 * mode in isRelative, and the browse buttons fill the read-only text fields. On confirm,
 * handleConfirm turns the chosen text into an existing directory and calls performBackup.
 * performBackup copies the DataType, Enum and Table entity files from GOTLocator into a temporary
 * tree, zips it into a timestamped archive and deletes the temporary files.
 */
package dravedor.gdt.actions;

import com.ibm.icu.text.SimpleDateFormat;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.util.SWTUtils;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.FolderSelectionDialog;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class BackupDictionaryAction extends WorkbenchWindowActionDelegateAdapter {
	/**
	 * The widget fields belong to the shell built by the latest run call, and each run replaces
	 * them.
	 */
	private Shell shell;
	/**
	 * Starts false, so the external path is used unless the workspace radio is chosen, even though
	 * neither radio is selected at first.
	 */
	private boolean isRelative = false;
	private Text relPathText;
	private Text absPathText;
	private Button radioBtn_abs;
	private Button redioBtn_rel;
	@Override
	public void run(IAction action) {
		// Display.getCurrent only returns a display on the UI thread, so run must be invoked
		// there.
		Display display = Display.getCurrent();
		shell = new Shell(display);
		shell.setText("备份数据字典");
		shell.setLayout(new FillLayout());
		shell.setSize(SWTUtils.zoom(400), SWTUtils.zoom(180));
		shell.setLayout(new GridLayout(1, false));

		createRelativeGroup(shell);
		// 绝对路径选项
		createAbsoluteGroup(shell);
		createButtonBar(shell);
		showInScreenCenter(shell);
	}

	/**
	 * 工作空间路径
	 */
	private Group createRelativeGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("工作空间位置");

		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout layout = new GridLayout(3, false);
		group.setLayout(layout);
		// 单选按钮
		redioBtn_rel = new Button(group, SWT.RADIO);
		redioBtn_rel.setText("路径");
		// Both radios route through setActiveGroup so the mode flag and the field states change
		// together.
		redioBtn_rel.addListener(SWT.Selection, (e) -> setActiveGroup(true));
		// 路径显示框
		relPathText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
		relPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Starts disabled while the external field starts enabled, matching the initial isRelative
		// value of false.
		relPathText.setEnabled(false); // 默认禁用

		Button relBrowseBtn = new Button(group, SWT.PUSH);
		relBrowseBtn.setText("浏览...");
		relBrowseBtn.addListener(SWT.Selection, (e) -> browseRelativePath());
		return group;
	}

	/**
	 * 外部路径
	 */
	private Group createAbsoluteGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("外部位置");
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		group.setLayout(new GridLayout(3, false));
		// 单选按钮
		radioBtn_abs = new Button(group, SWT.RADIO);
		radioBtn_abs.setText("路径");
		radioBtn_abs.addListener(SWT.Selection, (e) -> setActiveGroup(false));
		radioBtn_abs.setSelection(false);
		// 路径显示框
		absPathText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
		absPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		absPathText.setText("");
		Button absBrowseBtn = new Button(group, SWT.PUSH);
		absBrowseBtn.setText("浏览...");
		absBrowseBtn.addListener(SWT.Selection, (e) -> browseAbsolutePath());
		return group;
	}

	/**
	 * 确认、取消按钮
	 */
	private void createButtonBar(Composite parent) {
		// 创建按钮容器
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
		GridLayout layout = new GridLayout(2, true);
		composite.setLayout(layout);

		Button okBtn = new Button(composite, SWT.PUSH);
		okBtn.setSize(SWTUtils.zoom(60), SWTUtils.zoom(20));
		okBtn.setText("确定");
		okBtn.addListener(SWT.Selection, (e) -> handleConfirm());

		Button cancelBtn = new Button(composite, SWT.PUSH);
		cancelBtn.setText("取消");
		// Cancel just disposes the shell, and no backup is made.
		cancelBtn.addListener(SWT.Selection, (e) -> parent.getShell().dispose());

		GridData okBtnData = new GridData();
		okBtnData.widthHint = SWTUtils.zoom(60);
		okBtnData.heightHint = SWTUtils.zoom(28);
		okBtn.setLayoutData(okBtnData);
		GridData cancelBtnData = new GridData();
		cancelBtnData.widthHint = SWTUtils.zoom(60);
		cancelBtnData.heightHint = SWTUtils.zoom(28);
		cancelBtn.setLayoutData(cancelBtnData);
	}

	/**
	 * The radios sit in different Group parents, so SWT does not make them exclusive on its own;
	 * both selections are set here explicitly to keep exactly one checked.
	 */
	private void setActiveGroup(boolean isRelative) {
		this.isRelative = isRelative;
		relPathText.setEnabled(isRelative);
		absPathText.setEnabled(!isRelative);
		redioBtn_rel.setSelection(isRelative);
		radioBtn_abs.setSelection(!isRelative);
	}

	private void browseRelativePath() {
		ILabelProvider lp = new WorkbenchLabelProvider();
		ITreeContentProvider cp = new WorkbenchContentProvider();
		FolderSelectionDialog dialog = new FolderSelectionDialog(shell, lp, cp);
		
		// Only projects and folders pass the filter, so the user cannot pick a file as the export
		// target.
		ViewerFilter filter = new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof IResource) {
					IResource resource = (IResource) element;
					// 仅保留工程和目录
					if (resource.getType() == IResource.PROJECT || resource.getType() == IResource.FOLDER) {
						return true;
					}
				}
				return false; // 过滤其他资源（文件等）
			}
		};
		dialog.addFilter(filter);
		dialog.setTitle("导出配置");
		dialog.setMessage("请选择数据字典导出的目录");

		// The workspace root is the tree input, so the dialog starts at the top-level projects.
		IWorkspaceRoot project = ResourcesPlugin.getWorkspace().getRoot();
		dialog.setInput(project);

		if (dialog.open() == Window.OK) {
			IResource selectedResource = (IResource) dialog.getFirstResult();
			if (selectedResource != null) {
				IPath projectRootPath = project.getFullPath();
				IPath selectedPath = selectedResource.getFullPath();
				// The workspace root's full path is "/", so a selection /Proj/backup is stored as
				// Proj/backup, which handleConfirm later resolves with findMember.
				IPath relativePath = selectedPath.makeRelativeTo(projectRootPath);
				relPathText.setText(relativePath.toString());
			}
		}
	}

	private void browseAbsolutePath() {
		DirectoryDialog dialog = new DirectoryDialog(shell, SWT.SAVE);
		String path = dialog.open();
		if (path != null) {
			absPathText.setText(path);
		}
	}

	private void handleConfirm() {
		File targetDir = null;
		if (isRelative) {
			String text = relPathText.getText();
			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			// An unset field or a folder deleted since it was chosen yields no existing member,
			// leaving targetDir null and triggering the prompt below.
			IResource iResource = workspaceRoot.findMember(text);
			if (iResource != null && iResource.exists()) {
				// getLocation maps the workspace resource to its filesystem directory, which
				// performBackup writes into.
				targetDir = iResource.getLocation().toFile().getAbsoluteFile();
			}
		} else {
			// The external path is not checked here; the existence test below rejects a path that
			// does not exist.
			targetDir = new File(absPathText.getText());
		}
		// Because performBackup catches its own exceptions, the shell is disposed after both
		// success and error dialogs; only a missing directory keeps it open for another choice.
		if (targetDir != null && targetDir.exists()) {
			performBackup(targetDir);
			shell.dispose();
		} else {
			MessageDialog.openInformation(shell, "提示", "请选择导出目录");
		}
	}
	/**
	 * Files are copied flat under their own names; a failed copy is logged with its map key and
	 * the loop continues with the rest.
	 */
	private void copyFile(Map<String, File> dataTypeMap, File tarFile) {
		for (String fileKey : dataTypeMap.keySet()) {
			File xmlFile = dataTypeMap.get(fileKey);
			try {
				 
				FileUtils.copyFile(xmlFile, new File(tarFile, xmlFile.getName()));
			} catch (IOException e) {
				log.error("复制文件" + fileKey + "失败", e);
			}
		}
	}
	private void performBackup(File targetDir) {
		// A random UUID folder under the base path's Temp directory keeps separate backups from
		// sharing staging files.
		File tempDir = new File(ProjectConstants.getBasePath(), "Temp/" + UUID.randomUUID());
		tempDir.mkdirs();
		try {
			// Each of the three maps holds the XML files of one entity type, keyed by a string
			// used only in log messages.
			Map<String, File> dataTypeMap = ((GOTLocator) ObjectContainer.getInstance(GOTLocator.class)).getEntityFiles(EntityType.DataType); // 获取对应类型的xml文件集合
			Map<String, File> enumMap = ((GOTLocator) ObjectContainer.getInstance(GOTLocator.class)).getEntityFiles(EntityType.Enum);
			Map<String, File> tableMap = ((GOTLocator) ObjectContainer.getInstance(GOTLocator.class)).getEntityFiles(EntityType.Table);
			// 生成数据字典文件结构
			File temp_datadictionary = new File(tempDir, "datadictionary");
			// Single-level mkdir is enough here because mkdirs above already created tempDir.
			temp_datadictionary.mkdir();
			File temp_datatypes = new File(temp_datadictionary, "datatypes");
			temp_datatypes.mkdir();
			File temp_enums = new File(temp_datadictionary, "enums");
			temp_enums.mkdir();
			File temp_tables = new File(temp_datadictionary, "tables");
			temp_tables.mkdir();
			copyFile(dataTypeMap, temp_datatypes);
			copyFile(enumMap, temp_enums);
			copyFile(tableMap, temp_tables);
			// targetDir was already checked to exist in handleConfirm.
			targetDir.mkdirs();
			// 获取当前时间并格式化
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
			// The timestamp has minute precision, so two backups to the same folder within one
			// minute get the same archive name.
			File datadictionary_Zip = new File(targetDir, String.format("DataDictionary_%s.zip", format.format(new Date(System.currentTimeMillis()))));
			ZipUtils.zipFiles(datadictionary_Zip, Arrays.asList(temp_datadictionary));
			MessageDialog.openInformation(shell, "提示", "导出成功");
		} catch (Exception e) {
			log.error("备份Datadictionary失败", e);
			// The exception message is shown to the user, and the full stack trace goes to the
			// log.
			MessageDialog.openError(shell, "提示", "导出失败：" + e.getMessage());
		} finally {
			// The staging tree is removed whether the backup succeeded or failed.
			if (tempDir != null && tempDir.exists())
				FileUtils.deleteQuietly(tempDir);
		}
	}
}
