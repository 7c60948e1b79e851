/*
 * Offers a modal dialog for picking an installed solution extension and, once confirmed, removes
 * that extension from the workspace, the database and the disk. run builds the dialog and stores
 * the shell, confirm button and combo in fields, and widgetSelected later reads them, so run must
 * come first. recycleExt edits the layer project's .classpath and .project, refreshes the
 * workspace and drops the user library. It then hands over to recycleExtFiles, which deletes
 * sources, undoes the extension's table changes, deletes the layer, ext and provided-lib files,
 * and re-resolves the extension definitions.
 */
package dravedor.gdt.actions.extension;

import dravedor.designer.core.DesignerServer;
import dravedor.gdt.layer.upgrade.node.GOTEntity;
import dravedor.gdt.layer.upgrade.node.GOTNode;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.osgi.JDTService;
import dravedor.gdt.util.ActionsUtil;
import dravedor.gdt.util.SWTUtils;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RecycleExtensionAction  extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Set by each run call and read by widgetSelected and the cancel listener; they always refer
	 * to the most recently opened dialog.
	 */
	private Shell shell;
	private Button buttonConfirm;
	private Combo solutionNameInput;
 
    @Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("销毁扩展");
		shell.setLayout(new FormLayout());
		// Sizes pass through SWTUtils.zoom, as do all offsets below, so the layout scales with
		// that helper instead of using raw pixels.
		shell.setSize(SWTUtils.zoom(260),SWTUtils.zoom(115));
		
		Color red=new Color(display,255,0,0);
    	FormData formData;
		
		// 应用名称
		Label solutionNameLabel = new Label(shell,32);
		solutionNameLabel.setText("应用名称");
		formData= new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(20));
		formData.left= new FormAttachment(0, SWTUtils.zoom(15));
		solutionNameLabel.setLayoutData(formData);
		
		solutionNameInput = new Combo(shell,SWT.READ_ONLY);
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		// The choices are the solution names of every extension the manager currently knows, in
		// the order the manager returns them.
		String[] items = solutionExtensionDefinitionManager.getSolutionExtensions().stream().map(x -> x.getSolutionName()).toArray(String[]::new);
		solutionNameInput.setItems(items);
		// With no extensions the combo stays empty, so its text is blank and widgetSelected shows
		// the "please choose" message instead of proceeding.
		if(solutionNameInput.getItemCount() >0)
		{
			solutionNameInput.select(0);
		}
		formData = new FormData();
		formData.height= SWTUtils.zoom(18);
		formData.top= new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
		formData.left= new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
		formData.right= new FormAttachment(100, SWTUtils.zoom(-10));
		solutionNameInput.setLayoutData(formData);
		
		Label solutionNameStar = new Label(shell,32);
		solutionNameStar.setText("*");
		formData = new FormData();
		formData.right= new FormAttachment(solutionNameLabel, SWTUtils.zoom(7), SWT.RIGHT);
		formData.top =new FormAttachment(solutionNameLabel,SWTUtils.zoom(3), SWT.TOP);
		solutionNameStar.setLayoutData(formData);
		solutionNameStar.setForeground(red);
		Font starFont = new Font(display,"",10,SWT.NORMAL);
		solutionNameStar.setFont(starFont);
		// The colour and font are created here and are not owned by any widget, so they are
		// released when the shell is disposed, which covers both Cancel and the window's close
		// button.
		shell.addListener(SWT.Dispose, ev -> {
			red.dispose();
			starFont.dispose();
		});
		
		// 确定按钮
		buttonConfirm = new Button(shell, SWT.PUSH);
		buttonConfirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		buttonConfirm.setLayoutData(formData);
		// The action itself is the listener; widgetSelected checks the event's widget so that only
		// this button triggers the removal.
		buttonConfirm.addSelectionListener(this);
		
		
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(55);
		formData.bottom = new FormAttachment(buttonConfirm,0,SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		
		
		
		showInScreenCenter(shell);
	}
    
	@Override
	public void widgetSelected(SelectionEvent e) {
		
		// The choice is read from the combo's text, which is read-only, so it is always one of the
		// listed solution names or blank.
		if(buttonConfirm == e.widget)
		{
			String appName = solutionNameInput.getText();
			if(StringUtils.isBlank(appName))
			{
				MessageDialog.openInformation(shell, "提示", "请选择要销毁的扩展");
				return;
			}
			// On success the dialog closes before the "LayerChange" listeners are told. On any
			// Throwable the error is logged and shown, and the shell stays open for another
			// attempt.
			try {
				recycleExt(appName);
				MessageDialog.openInformation(shell, "提示", String.format("已成功销毁扩展【%s】", appName));
				shell.close();
				JDTService.getInstance().notifyListeners("LayerChange");
			} catch (Throwable e1) {
				log.error(String.format("销毁扩展%s错误",appName), e1);
				MessageDialog.openError(shell, "提示" , e1.getMessage());
			}
		}
		
	}
	
	/**
	 * Every path is computed, and the occupation check runs, before either project file is edited.
	 * The workspace steps come first (classpath, .project, refresh, user library), and the disk
	 * and database removal follows in recycleExtFiles.
	 */
	private void recycleExt(String appName) throws Exception
	{
		ActionsUtil.checkTomcatIsClose();
		SolutionExtensionLocator extensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
		// The project root is the parent of the extension's source root, and its .classpath and
		// .project are edited below.
		File sourceRoot = extensionLocator.getSolutionExtensionSourceRootDir(appName).getParentFile();
		File classpathFile = new File(sourceRoot, ".classpath");
		File projectFile = new File(sourceRoot, ".project");
		
		// 删除java源码文件夹
		File javaDir = extensionLocator.getSolutionExtensionSourceRootDir(appName);
		
		// 删除layer文件及ext文件
		File layerFile = new File(extensionLocator.getSolutionExtensionsRoot(), appName);
		File extFile = extensionLocator.getSolutionExtensionFile(appName);
		
		// 删除运行时应用包
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		// For appName "crm" this resolves to
		// <dravedorDir>/Project/Server/LayerProject/provided_lib/ext/crm.
		File providedLib = new File(environment.getDravedorDir(), String.format("Project/Server/LayerProject/provided_lib/%s/%s", "ext",appName));

		ActionsUtil.checkFileOccupation(new File[] { javaDir, layerFile, extFile, providedLib });
		
		// 删除classpath文件中 USER_LIBRARY/ext_${appName}
		Document classpathDocument = FileUtils.readFileToDocument(classpathFile);
		Element rootElement = classpathDocument.getRootElement();
        List<Element> childElements = rootElement.elements();
        String pathValue = "";
        for (Element childElement : childElements) {
            Attribute attributePath = childElement.attribute("path");
            pathValue = attributePath.getStringValue();
            // For appName "crm" an entry is removed when its path is exactly "ext_crm" or ends
            // with "USER_LIBRARY/ext_crm", which matches both a bare library entry and a
            // user-library container entry.
            if(pathValue.equals("ext_" + appName) || pathValue.endsWith(String.format("USER_LIBRARY/ext_%s",appName)))
            {
            	rootElement.remove(childElement);
            }
        }
		FileUtils.writeDocumentToFile(classpathFile, classpathDocument);
		
		// 删除.project文件中ext_${appName}_classes
		Document projectDocument = FileUtils.readFileToDocument(projectFile);
		// Finds the linked resource whose name is "ext_<appName>_classes" and removes it from the
		// linkedResources element.
		Element linkEl = (Element)projectDocument.selectSingleNode(String.format("//link[name='ext_%s_classes']",appName));
		Element linkedResourcesEl = (Element)projectDocument.selectSingleNode("//linkedResources");
		linkedResourcesEl.remove(linkEl);
		FileUtils.writeDocumentToFile(projectFile, projectDocument);
		
		// 刷新当前工作区模型层接口层
		Display.getDefault().syncExec(()->{
			refreshLayerProject("LayerProject");
		});
		
		UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
		manager.removeUserLibrary("ext_"+appName);
		// The extension definition is still the one resolved before this call; it is only
		// re-resolved at the end of recycleExtFiles.
		recycleExtFiles(appName, javaDir, layerFile, extFile, providedLib);
	}
	
	/**
	 * 销毁扩展中工作台步骤之后的部分：删除源码、扩展在表上所做的修改、扩展的目录，再重新解析扩展
	 */
	private void recycleExtFiles(String appName, File javaDir, File layerFile, File extFile, File providedLib) throws Exception
	{
		// 删除源代码文件夹
		if(javaDir.exists())
		{
			FileUtils.deleteDirectory(javaDir);
		}
		
		// Any failure in the database pass is logged and swallowed, so the layer, ext and
		// provided-lib files are still deleted and the definitions re-resolved.
		try {
			// 删除表，表索引
			SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
			SolutionExtensionDefinition solutionExtension = solutionExtensionDefinitionManager.getSolutionExtension(appName);
			Map<String, File> tableFileMap = solutionExtension.getEntityFiles(EntityType.Table);
			
			Database db = this.getDatabase();
			
			
			GOTEntity entityNode = null;
			List<GOTNode> tableFields = null;
			List<GOTNode> tableIndexs = null;
			List<GOTNode> tableIndexItems = null;
			
			String tableName = "";
			File tableFile = null;
			
			
			for(Map.Entry<String,File> entry : tableFileMap.entrySet())
			{
				tableFile = entry.getValue();
				String xmlContent = FileUtils.readFileToString(tableFile);
				entityNode = GOTEntity.parse(xmlContent);
				// The entity name is converted to its database table name by getNodeDBName.
				tableName = getNodeDBName(entityNode.getName());
				
				// 如果表的创建层级是ext，则直接销毁
				if("ext".equals(entityNode.getCreatedLayer()))
				{
					db.dropTable(tableName);
				}
				else if("app".equals(entityNode.getCreatedLayer()) || "plg".equals(entityNode.getCreatedLayer()))
				{
					// 取该表下扩展层表的所有创建的和修改字段
					tableFields = entityNode.selectNodes("./TableFields/TableField");
					
					Table table = db.readerTable(tableName);
					for(GOTNode tableField : tableFields)
					{
						// 如果该字段是在扩展层被修改的则需要删除
						// 如果修改层为扩展层
						if(!tableField.getModifiedLayer().equals("ext")) continue;
						String tableFieldName = tableField.getName();
						
						TableField field = table.getTableFieldByName(tableFieldName);
						
						// 如果该字段不是在app层中的字段被修改的则需要删除
						if(!tableField.getCreatedLayer().equals("app") && !tableField.getCreatedLayer().equals("plg") && field!=null
								&& db.exitColumn(field))
						{
							db.dropColumn(field);
						}
					}
					
					// 取该表下扩展层表格所有创建索引和修改索引
					tableIndexs = entityNode.selectNodes("./TableIndexes/TableIndex");
					for(GOTNode tableIndex : tableIndexs)
					{
						// 如果该索引项有扩展层的修改索引项
						tableIndexItems = tableIndex.selectNodes("./TableIndexItem[@modifiedLayer = 'ext']");
						// An index is touched only if at least one of its items was modified in
						// "ext".
						if(tableIndexItems.isEmpty()) continue;
								
						{
							TableIndex index = table.getTableIndexByName(getNodeDBName(tableIndex.getName()));
							if(index!=null && db.exitIndex(index))
							{
								db.dropIndex(index);
								
								// 判断删除后，是否清空该索引，如果为空则不处理
								tableIndexItems = tableIndex.selectNodes("./TableIndexItem[(@createdLayer='app' or @createdLayer='plg') and (@modifiedLayer='app' or @modifiedLayer='plg')]");
								if(tableIndexItems.isEmpty())continue;
								
								// 重加索引
								TableIndex tableIndex2 = new TableIndex();
								tableIndex2.setIndexId(index.getIndexId());
								tableIndex2.setIndexName(index.getIndexName());
								tableIndex2.setPrimarykey(index.isPrimarykey());
								tableIndex2.setTableId(index.getTableId());
								tableIndex2.setTableName(index.getTableName());
								tableIndex2.setUnique(index.isUnique());
								for(GOTNode tableIndexItem : tableIndexItems)
								{
									tableIndex2.addIndexField(tableIndexItem.getName());
								}
								db.createIndex(tableIndex2);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
		
		// 刷新删除文件
		this.recycleRefreshDeleteFile(layerFile ,extFile);
		
		if(providedLib.exists())
		{
			// A failure to delete the provided-lib directory is ignored, so the extensions are
			// still re-resolved.
			try {
				FileUtils.deleteDirectory(providedLib);
			} catch (IOException e) {
			}
		}
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		// Re-resolving last lets the manager rebuild its list from what remains on disk after the
		// deletions above.
		solutionExtensionDefinitionManager.resolveSolutionExtensions();
	}
	
	/**
	 * Reads the dev_data_area property from WEB-INF/config/DataArea.xml, then opens
	 * dataArea.<value>.xml, so a value of "dev" selects dataArea.dev.xml. The JDBC URL, username
	 * and password come from its hibernate session-factory properties.
	 */
	private Database getDatabase() {

		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		File containerDir = environment.getContainerDir();
		
		Document document = FileUtils.readFileToDocument(new File(containerDir,"/WEB-INF/config/DataArea.xml"));
		Element root = document.getRootElement();
		
		Node node = root.selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']");
		
		String dev_data_area = node.getText();
		Element dataArea = FileUtils.readFileToDocument(new File(containerDir,String.format("/WEB-INF/config/dataArea/dataArea.%s.xml",dev_data_area))).getRootElement();

		Element sessionFactoryElement = (Element)dataArea.selectSingleNode("./hibernate-configuration/session-factory");
		
		String jdbcUrl = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.url")).getText();
		String jdbcUsername = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.username")).getText();
		String jdbcPassword = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.password")).getText();
		// DesignerServer.db_ignoreRegexs is passed along to the database factory unchanged.
		Database database = DatabaseFactory.createDatabase(jdbcUrl,jdbcUsername,jdbcPassword,DesignerServer.db_ignoreRegexs);
		
		return database;
	}
	
	/**
	 * Each named project is refreshed to full depth, and an error on one project is swallowed so
	 * the remaining names are still refreshed.
	 */
	private void refreshLayerProject(String ... projectNames) 
	{
		if(projectNames != null)
		{
			for(String projectName : projectNames)
			{
				try {
					IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
					IProject project = root.getProject(projectName); 
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				}
				catch (Throwable e) {
				}  
			}
		} 
	}
	
	/**
	 * Each given path is deleted as a directory or a file until it no longer exists, and paths
	 * that already do not exist are skipped.
	 */
	private void recycleRefreshDeleteFile(File ... layerFile) throws Exception
	{
		for(File file : layerFile)
		{
			// A path that cannot be deleted throws, a file as a directory does.
			while(file.exists())
			{
				if(file.isDirectory())
				{
					FileUtils.deleteDirectory(file);
				}
				else Files.delete(file.toPath());
			}
		}
		
		// The thread pauses for two seconds after the deletions and before the workspace refresh.
		TimeUnit.SECONDS.sleep(2);
		
		// refresh
		Display.getDefault().syncExec(()->{
			refreshLayerProject("LayerProject","DravedorERP");
		});
	}
	
	/**
	 * Every dot before the last becomes an underscore, and the last dot becomes "$". For example,
	 * "sys.user.Role" splits at index 8 into "sys_user" + "$" + "Role" = "sys_user$Role", while a
	 * name with no dot is returned as is.
	 */
	private String getNodeDBName(String nodeName)
	{
		if(nodeName.contains("."))
		{
			int lastIndexOf = nodeName.lastIndexOf(".");
			return nodeName.substring(0,lastIndexOf).replace(".", "_") + "$" + nodeName.substring(lastIndexOf+1);
		}
		return nodeName;
	}
}
