/*
 * Lets the user pick one loaded solution in a modal dialog and, on confirmation, removes it from
 * the developer workspace and from the database. run builds the dialog and registers this action
 * as the confirm button's listener, so widgetSelected later drives recycleApp. recycleApp stops if
 * any plugin or extension depends on the solution, or if the ActionsUtil checks fail. It then
 * removes the solution's entries from the LayerProject .classpath and .project and drops its user
 * library. Last, recycleAppFiles deletes its directories and tables and re-resolves solutions. The
 * shell, combo and confirm button are fields because the listener reads them after run returns.
 */
package dravedor.gdt.actions.solution;

import static dravedor.gdt.util.SWTUtils.zoom;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.osgi.JDTService;
import dravedor.gdt.util.ActionsUtil;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.UserLibraryManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 销毁应用功能
 */
public class RecycleSolutionAction extends WorkbenchWindowActionDelegateAdapter {
	/**
	 * Parent for every message dialog in widgetSelected; the cancel listener and a successful
	 * confirm both close it.
	 */
	private Shell shell;
	/**
	 * Read-only, so its text is either one of the loaded solution names or blank when the list is
	 * empty.
	 */
	private Combo solutionNameInput;
	private Button button_Confirm;

	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("销毁应用");
		shell.setLayout(new FormLayout());
		shell.setSize(zoom(250), zoom(115));
		
		Label solutionNameLabel = new Label(shell, 32);
		solutionNameLabel.setText("应用编号");
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, zoom(20));
		formData.left = new FormAttachment(0, zoom(10));
		solutionNameLabel.setLayoutData(formData);
		solutionNameInput = new Combo(shell, SWT.READ_ONLY);
		List<String> packageSolutions = new ArrayList<>();
		// Items come from SolutionDefinitionManager in the order it returns them, one per solution
		// name.
		List<SolutionDefinition> solutions = ((SolutionDefinitionManager)ObjectContainer.getInstance(SolutionDefinitionManager.class)).getSolutions();
		for (SolutionDefinition solutionDefinition : solutions) {
			packageSolutions.add(solutionDefinition.getSolutionName());
		}
		solutionNameInput.setItems(packageSolutions.toArray(new String[packageSolutions.size()]));
		// Preselecting the first item makes the confirm button usable at once whenever at least
		// one solution exists.
		if (solutionNameInput.getItemCount() > 0) {
			solutionNameInput.select(0);
		}
		formData = new FormData();
		formData.height = zoom(18);
		// The combo's top is placed 5 scaled units above the label's top, and its left edge 8
		// units right of the label.
		formData.top = new FormAttachment(solutionNameLabel, zoom(-5), SWT.TOP);
		formData.left = new FormAttachment(solutionNameLabel, zoom(8), SWT.RIGHT);
		formData.right = new FormAttachment(100, zoom(-10));
		solutionNameInput.setLayoutData(formData);
		
		button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		formData = new FormData(zoom(70), zoom(28));
		formData.left = new FormAttachment(0, zoom(25));
		formData.bottom = new FormAttachment(100, zoom(-10));
		button_Confirm.setLayoutData(formData);
		// The action itself is the listener, so widgetSelected must check which widget fired.
		button_Confirm.addSelectionListener(this);
		// With no solutions the text is blank and confirm is disabled; widgetSelected repeats the
		// blank check as a second guard.
		if (StringUtils.isBlank(solutionNameInput.getText())) {
			button_Confirm.setTouchEnabled(false);
			button_Confirm.setEnabled(false);
		}
		
		Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		formData = new FormData(zoom(70), zoom(28));
		formData.right = new FormAttachment(100, zoom(-25));
		formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
		button_Cancel.setLayoutData(formData);
		button_Cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		
		showInScreenCenter(shell);
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		// Only the confirm button reaches this listener; cancel has its own anonymous handler.
		if (button_Confirm == e.widget) {
			String appName = solutionNameInput.getText();
			if (StringUtils.isBlank(appName)) {
				MessageDialog.openInformation(shell, "提示", "请选择要销毁的应用");
				return;
			}
			// The success message opens before the shell closes, because the shell is its parent;
			// listeners learn of the "LayerChange" only after a full removal.
			try {
				this.recycleApp(appName);
				MessageDialog.openInformation(shell, "提示", String.format("已成功销毁应用【%s】", appName));
				shell.close();
				JDTService.getInstance().notifyListeners("LayerChange");
			} catch(Throwable ex) {
				log.error(String.format("销毁应用%s错误", appName), ex);
				MessageDialog.openError(shell, "提示", ex.getMessage());
			}
		}
	}

	/**
	 * <pre>
	 * 销毁应用
	 * 1.检查销毁的应用是否存在依赖的插件/扩展
	 * 2.更新.classpath文件，移除app_xxx和对应用户库的节点
	 * 3.更新.project文件，移除app_xxx_classes链接节点
	 * 4.删除Java包所在的目录
	 * 5.删除应用所对应的表
	 * 6.删除层应用所对应的目录
	 * </pre>
	 */
	private void recycleApp(String appName) throws Exception {
		// Any plugin registered for this solution blocks removal; their names are joined with
		// commas into the error text.
		List<SolutionPluginDefinition> pluginDefinitions = ((SolutionPluginDefinitionManager) ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)).getSolutionPlugins(appName);
		String[] pluginNames = pluginDefinitions.stream().map(plugin -> plugin.getName()).toArray(length -> new String[length]);
		if (pluginNames.length > 0) {
			throw new RuntimeException(String.format("销毁的应用存在依赖的插件%s", String.join(",", pluginNames)));
		}
		SolutionExtensionDefinitionManager extensionManager = (SolutionExtensionDefinitionManager) ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		// solutionExtensionExists is checked first, and getSolutionExtension is only called when
		// it returns true.
		SolutionExtensionDefinition solutionExtension = extensionManager.solutionExtensionExists(appName) ? extensionManager.getSolutionExtension(appName) : null;
		if (solutionExtension != null) {
			throw new RuntimeException("销毁的应用存在依赖的扩展");
		}
		
		// All checks run before any file is edited, so a failure here leaves .classpath, .project
		// and the disk untouched.
		ActionsUtil.checkTomcatIsClose();
		SolutionLocator solutionLocator = (SolutionLocator)ObjectContainer.getInstance(SolutionLocator.class);
		// The .classpath and .project files are read from the parent of the solution's source root
		// directory.
		File sourceRoot = solutionLocator.getSolutionSourceRootDir(appName).getParentFile();
		File classpathFile = new File(sourceRoot, ".classpath");
		File projectFile = new File(sourceRoot, ".project");
		File javaDir = solutionLocator.getSolutionSourceRootDir(appName);
		File layerFile = solutionLocator.getSolutionRootDir(appName);
		File appFile = solutionLocator.getSolutionFile(appName);
		// Resolves to Project/Server/LayerProject/provided_lib/app/<appName> under the Dravedor
		// directory.
		File solutionProvidedLib =  new File(((DravedorEnvironment)ObjectContainer.getInstance(DravedorEnvironment.class)).getDravedorDir(), String.format("Project/Server/LayerProject/provided_lib/%s/%s", "app", appName));
		// All four paths the deletion step will touch are checked together, before any change is
		// made.
		ActionsUtil.checkFileOccupation(new File[]{javaDir, layerFile, appFile, solutionProvidedLib});
		
		//移除应用类路径
		Document classpathDocument = FileUtils.readFileToDocument(classpathFile);
		Element rootElement = classpathDocument.getRootElement();
		List<Element> childElements = rootElement.elements();
		// Reused for each child element; each child is expected to carry a path attribute.
		String pathValue = "";
		for (Element childElement : childElements) {
			pathValue = childElement.attribute("path").getStringValue();
			// For appName "crm", entries with path "app_crm" or ending in "USER_LIBRARY/app_crm"
			// are removed; "app_crm2" matches neither test and stays.
			if (pathValue.equals(new StringBuilder("app_").append(appName).toString()) || pathValue.endsWith(String.format("USER_LIBRARY/app_%s", appName))) {
				rootElement.remove(childElement);
			}
		}
		FileUtils.writeDocumentToFile(classpathFile, classpathDocument);
		
		//移除连接
		Document projectDocument = FileUtils.readFileToDocument(projectFile);
		// XPath selects the link element whose name child equals "app_<appName>_classes" anywhere
		// in the document.
		Element linkEl = (Element) projectDocument.selectSingleNode(String.format("//link[name='app_%s_classes']", appName));
		Element linkedResourcesEl = (Element) projectDocument.selectSingleNode("//linkedResources");
		linkedResourcesEl.remove(linkEl);
		FileUtils.writeDocumentToFile(projectFile, projectDocument);
		// syncExec runs the refresh on the UI thread and blocks until it finishes, so Eclipse sees
		// the edited files before the user library is removed.
		Display.getDefault().syncExec(() -> {
			this.refreshLayerProject("LayerProject");
		});
		//移除用户库
		UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
		manager.removeUserLibrary( new StringBuilder("app_").append(appName).toString());
		// File and table deletion comes last, after every workspace change has been made.
		recycleAppFiles(appName, javaDir, layerFile, appFile, solutionProvidedLib);
	}

	/**
	 * 销毁应用中工作台步骤之后的部分：删除Java包所在的目录、应用所对应的表、应用的目录，再重新解析应用
	 */
	private void recycleAppFiles(String appName, File javaDir, File layerFile, File appFile, File solutionProvidedLib) throws Exception {
		//删除java包文件
		if (javaDir.exists()) {
			FileUtils.deleteDirectory(javaDir);
		}
		//删除表
		SolutionDefinition solution = ((SolutionDefinitionManager)ObjectContainer.getInstance(SolutionDefinitionManager.class)).getSolution(appName);
		// Table entity files are collected from the solution definition before its layer directory
		// is deleted below.
		Map<String, File> tableFileMap = solution.getEntityFiles(EntityType.Table);
		Database database = this.getDatabase();
		String tableName = "";
		for (Map.Entry<String, File> entry : tableFileMap.entrySet()) {
			tableName = entry.getValue().getName().replace(".xml", "");
			// Only names with a dot that start with appName are dropped; for "crm.order.Item.xml"
			// the name becomes "crm.order.Item", while "Item.xml" is skipped.
			if (!tableName.contains(".") || !tableName.startsWith(appName)) {
				continue;
			}
			// E.g. "crm.order.Item" is dropped as table "crm_order$Item".
			tableName = getNodeDBName(tableName);
			database.dropTable(tableName);
		}
		//删除原层应用文件夹
		recycleRefreshDeleteFile(layerFile, appFile);
		// A failure to delete provided_lib is ignored, so re-resolution still runs.
		if (solutionProvidedLib.exists()) {
			try {
				if (solutionProvidedLib.exists()) {
					FileUtils.deleteDirectory(solutionProvidedLib);
				}
			} catch (IOException e) {
			}
		}
		((SolutionDefinitionManager) ObjectContainer.getInstance(SolutionDefinitionManager.class)).resolveSolutions();
	}
	
	/**
	 * Two-step lookup. DataArea.xml names the dev data area, e.g. "dev", which selects
	 * dataArea.dev.xml. That file's session-factory supplies the hibernate URL, username and
	 * password. A new Database is created on each call.
	 */
	private Database getDatabase() {
		File containerDir = ((DravedorEnvironment)ObjectContainer.getInstance(DravedorEnvironment.class)).getContainerDir();
		String devDataArea = FileUtils.readFileToDocument(new File(containerDir, "/WEB-INF/config/DataArea.xml")).getRootElement()
			.selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']").getText();
		Element dataAreaConfigurationElement = FileUtils.readFileToDocument(new File(containerDir, String.format("/WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea))).getRootElement();
		Element sessionFactoryElement = (Element) dataAreaConfigurationElement.selectSingleNode("./hibernate-configuration/session-factory");
		String jdbcUrl = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.url")).getText();
		String jdbcUsername = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.username")).getText();
		String jdbcPassword = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.password")).getText();
		Database database = DatabaseFactory.createDatabase(jdbcUrl, jdbcUsername, jdbcPassword, DesignerServer.db_ignoreRegexs);
		
		return database;
	}
	
	/**
	 * Each project is refreshed to infinite depth on its own; an error on one is swallowed so the
	 * rest are still refreshed.
	 */
	private void refreshLayerProject( String... projectNames) {
		if (projectNames != null) {
			for (String projectName : projectNames) {
				try {
					IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
					IProject project = root.getProject(projectName);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				} catch (Throwable e) {
				}
			}
		}
	}
	
	/**
	 * Directories are deleted recursively and plain files with File.delete. The exists check
	 * afterwards turns a silent delete failure into an IOException before any refresh happens.
	 */
	private void recycleRefreshDeleteFile( File... layerFile) throws Exception {
		for (File file : layerFile) {		
			if (file.exists()) {
				if (file.isDirectory()) {
					FileUtils.deleteDirectory(file);
				} else {
					file.delete();
				}
				if (file.exists()) {
					throw new IOException(String.format("无法删除%s", file.getAbsolutePath()));
				}
			}
		}
		// Waits two seconds after the deletions, then refreshes both LayerProject and DravedorERP.
		TimeUnit.SECONDS.sleep(2);
		Display.getDefault().syncExec(() -> {
			this.refreshLayerProject("LayerProject",
					"DravedorERP");
		});
	}
	
	/**
	 * Replaces every dot before the last one with '_' and the last dot with '$': "crm.order.Item"
	 * gives "crm_order$Item", "a.b" gives "a$b", and a name without dots is returned unchanged.
	 */
	private String getNodeDBName(String nodeName) {
		if (nodeName.contains(".")) {
			int lastIndexOf = nodeName.lastIndexOf(".");
			return new StringBuilder(nodeName.substring(0, lastIndexOf).replace(".", "_")).append("$").append(nodeName.substring(lastIndexOf + 1)).toString();
		} else {
			return nodeName;
		}
	}
}
