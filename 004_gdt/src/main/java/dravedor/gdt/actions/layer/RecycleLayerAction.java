/*
 * Shows a small modal dialog for destroying the current layer and, on confirmation, removes every
 * trace of that layer from the development setup. run builds the dialog and registers the instance
 * as the confirm button's listener, so widgetSelected receives the click and calls recycleLayer.
 * recycleLayer first runs the occupation checks, then edits the LayerProject .classpath and
 * .project files, refreshes the workspace and drops the layer's user library. It then hands off to
 * recycleLayerFiles, which deletes the source, tables, layer directory, .lyr file and provided
 * libraries, and re-resolves the layers. The dialog fields are shared between run and
 * widgetSelected, so run must have executed before any selection arrives.
 */
package dravedor.gdt.actions.layer;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.osgi.JDTService;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.ActionsUtil;
import dravedor.gdt.util.SWTUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RecycleLayerAction extends WorkbenchWindowActionDelegateAdapter {
	
	/**
	 * Set by run and read by widgetSelected and the cancel listener; each run call replaces them
	 * with a new dialog.
	 */
	private Shell shell;
	private StringEditor currentLayerEditor;
	private Button button_Confirm;
	
	/**
	 * Builds and opens the dialog; the actual destruction happens later in widgetSelected.
	 */
	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("销毁层");
		
		// 布局
		shell.setLayout(new FormLayout());
		
		// Uses SWTUtils.zoom for the size and offsets so the fixed pixel layout scales the same
		// way on every display.
		shell.setSize(SWTUtils.zoom(240), SWTUtils.zoom(140));
				
		// The color and the font below are released by the shell's dispose listener, so they live
		// exactly as long as the dialog.
		Color blue = new Color(display, 0, 0, 255);
		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
		// The lowercase name is both shown in the editor and compared against the virtual layer
		// names, so a layer named "APP" is also treated as undestroyable.
		String layerNameLower = layerDefination.getLayerName().toLowerCase();
		currentLayerEditor = new StringEditor(shell, "当前层");
		currentLayerEditor.setWidth(SWTUtils.zoom(160));
		currentLayerEditor.setEditable(false);
		currentLayerEditor.setEnabled(false);
		currentLayerEditor.setValue(layerNameLower);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(15));
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-20));
		currentLayerEditor.setLayoutData(formData);
		
		Label solutionMsg = new Label(shell, SWT.WRAP | SWT.SHADOW_NONE);
		formData = new FormData();
		formData.left = new FormAttachment(currentLayerEditor, SWTUtils.zoom(0), SWT.LEFT);
		formData.top = new FormAttachment(currentLayerEditor, SWTUtils.zoom(8), SWT.BOTTOM);
		solutionMsg.setLayoutData(formData);
		Font font = new Font(display, "楷体", 8, SWT.NORMAL);
		shell.addDisposeListener(event -> {
			blue.dispose();
			font.dispose();
		});
		solutionMsg.setFont(font);
		solutionMsg.setText("提示: 当前层为虚拟层(app、plg、ext)\n时无法销毁");
		solutionMsg.setForeground(blue);
		
		
		button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		// 针对不可销毁层禁用按钮
		if (layerNameLower.equals("plg") || layerNameLower.equals("app") || layerNameLower.equals("ext")){
			// For app, plg and ext the confirm button is disabled, so widgetSelected can never
			// start recycling these layers.
			button_Confirm.setTouchEnabled(false);
			button_Confirm.setEnabled(false);
		}
		
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(0, SWTUtils.zoom(25));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		button_Confirm.setLayoutData(formData);
		// Routes confirm clicks to this class's widgetSelected, which is why that method checks
		// which widget fired.
		button_Confirm.addSelectionListener(this);
		
		Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-25));
		// Aligns the cancel button's bottom edge with the confirm button, so both sit on the same
		// row.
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
	
	/**
	 * Reacts only to the confirm button. Success shows a message, closes the dialog and then
	 * notifies "LayerChange" listeners. Any Throwable is logged and shown as an error, and the
	 * dialog stays open so the user can retry or cancel.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		if(button_Confirm == e.widget) {
			// Reads the name from the read-only editor, which run filled with the lowercased
			// current layer name.
			String layerName = currentLayerEditor.getValue();
			
			try {
				recycleLayer(layerName);
				MessageDialog.openInformation(shell, "提示", "销毁层成功");
				shell.close();
				
				JDTService.getInstance().notifyListeners("LayerChange");
			} catch (Throwable ex) {
				log.error(String.format("销毁%s层错误", layerName), ex);
				MessageDialog.openError(shell, "提示", ex.getMessage());
			}
		}
	}

	/**
	 * The order matters: the checks come first, then the workbench configuration is edited, and
	 * only after that are files and tables deleted. An exception at any step stops the remaining
	 * steps.
	 */
	private void recycleLayer(String layerName)
			throws Exception {
		// Any exception thrown here aborts before any file has been changed.
		ActionsUtil.checkTomcatIsClose();
		
		File layersSourceRoot = ObjectContainer.getInstance(LayerLocator.class).getLayersSourceRoot();
		File classpathFile = new File(layersSourceRoot, ".classpath");
		File projectFile = new File(layersSourceRoot, ".project");
		File javaSourceDir = new File(layersSourceRoot, "layer_" + layerName);
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getCurrentLayer();
		// The layer directory comes from the manager's current layer rather than from layerName.
		// It is the same layer only because run filled the editor from getCurrentLayer.
		File layerFile = new File(layerDefination.getLayerDir());
		File lyr = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP/WEB-INF/layers/" + "layer_" + layerName + ".lyr");
		File providedLib = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), String.format("Project/Server/LayerProject/provided_lib/%s", layerName));
		
		// Checks all four paths before the .classpath and .project edits, so an occupied file
		// stops the run before anything is rewritten.
		ActionsUtil.checkFileOccupation(javaSourceDir, layerFile, lyr, providedLib);
		
		Document classpathDocument = FileUtils.readFileToDocument(classpathFile);
		Element rootElement = classpathDocument.getRootElement();
		List<Element> childElements = rootElement.elements();
		String pathValue = "";
		String[] pointValueList = null;
		// Removes two kinds of entries: the source folder "layer_<name>", and any entry whose last
		// dot-separated segment is "USER_LIBRARY/<name>". For example, with layer "abc", a path
		// ending ".USER_LIBRARY/abc" splits so that its last piece is "USER_LIBRARY/abc", and that
		// entry matches.
		for (Element childElement : childElements) {
			pathValue = childElement.attribute("path").getStringValue();
			pointValueList= pathValue.split("\\.");
			if(pathValue.equals("layer_" + layerName) || pointValueList[pointValueList.length-1].equals(String.format("USER_LIBRARY/%s", layerName))) {
				rootElement.remove(childElement);
			}
		}
		FileUtils.writeDocumentToFile(classpathFile, classpathDocument);
		
		Document projectDocument = FileUtils.readFileToDocument(projectFile);
		// Selects the link element whose name child is "layer_<name>_classes", which is the linked
		// class folder for this layer.
		Element linkEl = (Element) projectDocument.selectSingleNode(String.format("//link[name='layer_%s_classes']", layerName));
		Element linkedResourcesEl = (Element) projectDocument.selectSingleNode("//linkedResources");
		linkedResourcesEl.remove(linkEl);
		FileUtils.writeDocumentToFile(projectFile, projectDocument);
		
		/* 刷新 LayerProject 工程 */
		Display.getDefault().syncExec(() -> {
			refreshLayerProject("LayerProject");
		});
		
		// Removes the JDT user library named "layer_<name>" that the .classpath entries pointed
		// to.
		UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
		manager.removeUserLibrary("layer_" + layerName);
		recycleLayerFiles(javaSourceDir, layerDefination, layerFile, lyr, providedLib);
	}

	/**
	 * 销毁层中工作台步骤之后的部分：删除层的源码、表、层目录及层包，再重新解析层
	 */
	private void recycleLayerFiles(File javaSourceDir, LayerDefination layerDefination, File layerFile, File lyr, File providedLib) throws Exception {
		// Deletes the Java source directory when it exists; a missing directory is simply skipped.
		if (javaSourceDir.exists()) {
			FileUtils.deleteDirectory(javaSourceDir);
		}
		
		// 删除表
		Map<String, File> tableFileMap = layerDefination.getEntityFiles(EntityType.Table);
		Database database = getDatabase();
		String tableName = "";
		for (Map.Entry<String, File> map : tableFileMap.entrySet()) {
			// Derives each table name from its entity file name, so "order_head.xml" drops the
			// table "order_head".
			tableName = map.getValue().getName().replace(".xml", "");
			database.dropTable(tableName);
		}
		
		// 删除.lyr、layerFile
		recycleRefreshDeleteFile(layerFile, lyr);
		
		// 删除provided
		if (providedLib.exists()) {
			// A failure to delete the provided libraries is ignored, so the recycle still counts
			// as successful.
			try {
				FileUtils.deleteDirectory(providedLib);
			} catch (IOException e1) {
			}
		}
		// 重新解析层
		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
	}
	
	/**
	 * Builds the connection in two lookups: DataArea.xml names the dev data area, and that name
	 * picks the file. For example, the value "dev" leads to dataArea.dev.xml, whose
	 * session-factory properties supply the URL, user and password.
	 */
	private Database getDatabase() {
		/* 数据库连接信息 */
		File containerDir = ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir();
		String devDataArea = FileUtils.readFileToDocument(new File(containerDir, "/WEB-INF/config/DataArea.xml")).getRootElement().
				selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']").getText();
		Element dataAreaConfigurationElement = FileUtils.readFileToDocument(new File(containerDir, String.format("/WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea))).
				getRootElement();
		Element sessionFactoryElement = (Element)dataAreaConfigurationElement.selectSingleNode("./hibernate-configuration/session-factory");
		String jdbcUrl = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.url")).getText(); // 数据库 URL
		String jdbcUsername = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.username")).getText(); // 数据库用户名
		String jdbcPassword = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.password")).getText(); // 数据库密码
		Database database = DatabaseFactory.createDatabase(jdbcUrl, jdbcUsername, jdbcPassword, DesignerServer.db_ignoreRegexs);
		
		return database;
	}
	
	
	/**
	 * 刷新层工程
	 * @param projectNames
	 */
	private void refreshLayerProject(String...projectNames) {
		if(projectNames != null) {
			for(String projectName : projectNames) {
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
	 * Deletes directories recursively and single files directly, then checks each path again.
	 */
	private void recycleRefreshDeleteFile(File... layerFile) throws Exception {
		for (File file : layerFile) {
			// Each path is deleted, and the refresh below runs only once all of them are gone.
			if (file.exists()) {
				if (file.isDirectory()) {
					FileUtils.deleteDirectory(file);
				} else {
					file.delete();
				}
			}
			if (file.exists()) {
				throw new IOException("无法删除 " + file.getAbsolutePath());
			}
		}

		// 2秒后刷新涉及的项目
		TimeUnit.SECONDS.sleep(2);
		// Refreshes both projects on the UI thread so the workspace picks up the removed layer
		// directory and .lyr file.
		Display.getDefault().syncExec(() -> {
			refreshLayerProject("LayerProject", "DravedorERP");
		});
	}
}
