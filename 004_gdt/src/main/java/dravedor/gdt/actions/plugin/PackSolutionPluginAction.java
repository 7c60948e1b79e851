/*
 * Builds and runs a modal Eclipse dialog that packs one source-mode plugin of a binary
 * (Package-mode) solution, optionally uploads it to the app store and tags it in SVN. Choosing a
 * solution refills the plugin combo, and choosing a plugin fills the current and pack versions and
 * the dependency panel. The OK handler validates the form on the UI thread, then hands the
 * captured values to a worker thread. That thread runs a reference check, a file-occupation check,
 * packing, upload and tagging, rolling back the plugin XML if a step fails. All widget updates
 * from the worker go back through Display.syncExec or asyncExec.
 */
package dravedor.gdt.actions.plugin;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ant.AntBuildFailException;
import dravedor.gdt.ant.PackPluginLayer;
import dravedor.gdt.ant.ui.AntBuildResultDialog;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.depend.PlgDependencyComposite;
import dravedor.gdt.market.MarketUtil;
import dravedor.gdt.market.PluginVersion;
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
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.tmatesoft.svn.core.SVNURL;

public class PackSolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {

    /**
     * Modal window created anew on each run; it is the parent of every message dialog, including
     * those raised from the worker thread after packing.
     */
    private Shell shell;
    /** 应用名称 */
    private ComboEditor solutionNameEditor;
    /** 插件名称 */
    private ComboEditor pluginNameEditor;
    /** 打包版本 */
    private StringEditor packVersionEditor;
    /** 上传商店 */
    private BooleanEditor uploadMarketEditor;
    /** 版本标记 */
    private BooleanEditor markVersionEditor;
    /** progress bar */
    private ProgressBar progressBar;
    /** 市场 */
    private ImageButton marketButton;
    /** beta版本 */
    private BooleanEditor betaVersion;
    /** 确定 */
    private Button buttonOK;
    /** 依赖关系内容面板 */
    private PlgDependencyComposite dependencyComposite;

    @Override
    public void run(IAction action) {
        // Display.getCurrent returns null off the UI thread, so run must be invoked from the SWT
        // UI thread, as workbench actions are.
        Display display = Display.getCurrent();
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("插件打包");
        shell.setLayout(new FormLayout());
        // Base size 530x445 is scaled through SWTUtils.zoom, like every offset below, so the
        // layout keeps its proportions.
        shell.setSize(SWTUtils.zoom(530), SWTUtils.zoom(445));

        //应用名称
        solutionNameEditor = new ComboEditor(shell, "应用名称");
        solutionNameEditor.setLabelRatio(35);
        solutionNameEditor.setRequired(true);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(10));
        formData.left = new FormAttachment(0, SWTUtils.zoom(5));
        // The right edge sits at 35% of the shell width; the version editors to its right line up
        // against this column.
        formData.right = new FormAttachment(35);
        solutionNameEditor.setLayoutData(formData);
        // On each solution change the plugin combo is refilled with that solution's plugins whose
        // deployment mode is Source, since only source plugins can be packed. The first one is
        // preselected, or the combo is cleared to an empty value when there are none.
        solutionNameEditor.addModifyListener(e -> {
            //获取插件
            String[] pluginNames = ((SolutionPluginDefinitionManager) ObjectContainer.getInstance(SolutionPluginDefinitionManager.class))
                    .getSolutionPlugins(solutionNameEditor.getValue()).stream()
                    .filter(p -> p.getDeploymentMode() == SolutionPluginDeploymentMode.Source)
                    .map(p -> p.getName())
                    .toArray(size -> new String[size]);
            if (pluginNames != null && pluginNames.length != 0) {
                pluginNameEditor.setItems(pluginNames);
                pluginNameEditor.setValue(pluginNames[0]);
            } else {
                pluginNameEditor.setItems();
                pluginNameEditor.setValue("");
            }
        });

        //当前版本
        StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
        currentVersionEditor.setLabelRatio(40);
        currentVersionEditor.setEditable(false);
        currentVersionEditor.setRequired(false);
        currentVersionEditor.rightLayoutData(solutionNameEditor, 10, 65, 0, true);
        //版本标记
        markVersionEditor = new BooleanEditor(shell, "版本标记");
        markVersionEditor.setLabelRatio(60);
        markVersionEditor.setRequired(false);
        markVersionEditor.rightLayoutData(currentVersionEditor, 10, 88, -5, true);
        // Tagging is off by default; when checked, the worker checks the working copy before
        // packing and creates an SVN tag after packing.
        markVersionEditor.setValue(false);

        //插件名称
        pluginNameEditor = new ComboEditor(shell, "插件名称");
        pluginNameEditor.setLabelRatio(35);
        pluginNameEditor.setRequired(true);
        pluginNameEditor.belowLayoutData(solutionNameEditor, 10, true);

        //打包版本
        packVersionEditor = new StringEditor(shell, "打包版本");
        packVersionEditor.setLabelRatio(40);
        formData = new FormData();
        // Top is aligned with the plugin combo and left and right with the current-version editor,
        // so the pack version sits directly under the current version.
        formData.top = new FormAttachment(pluginNameEditor, 0, SWT.TOP);
        formData.left = new FormAttachment(currentVersionEditor, 0, SWT.LEFT);
        formData.right = new FormAttachment(currentVersionEditor, 0, SWT.RIGHT);
        packVersionEditor.setLayoutData(formData);
        //打开商城
        marketButton = new ImageButton(shell, Images.loadImage("/market.png"), Images.loadImage("/market.png"));
        formData = new FormData();
        formData.left = new FormAttachment(packVersionEditor, SWTUtils.zoom(3), SWT.RIGHT);
        formData.top = new FormAttachment(packVersionEditor, 0, SWT.TOP);
        formData.bottom = new FormAttachment(packVersionEditor, 0, SWT.BOTTOM);
        // Stays disabled until a plugin that resolves to a definition is selected; the plugin
        // listener below toggles it.
        marketButton.setEnabled(false);
        marketButton.setLayoutData(formData);
        marketButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openMarketVersion));

        //上传商店
        uploadMarketEditor = new BooleanEditor(shell, "上传商店");
        uploadMarketEditor.setLabelRatio(60);
        uploadMarketEditor.setRequired(false);
        // Upload to the store is checked by default.
        uploadMarketEditor.setValue(true);
        uploadMarketEditor.belowLayoutData(markVersionEditor, 10, true);
        // Unchecking upload also clears Beta, and the Beta listener below checks upload when Beta
        // is set, so Beta is never left checked without upload. A beta version number comes from
        // the store.
        uploadMarketEditor.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (!uploadMarketEditor.getValue()) {
                    betaVersion.setValue(false);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });
        //beta版本
        betaVersion = new BooleanEditor(shell, "Beta");
        betaVersion.setLabelRatio(60);
        betaVersion.setRequired(false);
        betaVersion.rightLayoutData(uploadMarketEditor, 0, 100, -5, true);
        betaVersion.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                //如果选择着beta版本，则自动勾选上传商店
                if (betaVersion.getValue()) {
                    //更新商店
                    uploadMarketEditor.setValue(true);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });
        //依赖关系
        dependencyComposite = new PlgDependencyComposite(shell, SWT.NONE, true);
        formData = new FormData();
        formData.left = new FormAttachment(pluginNameEditor, SWTUtils.zoom(7), SWT.LEFT);
        formData.right = new FormAttachment(betaVersion, 0, SWT.RIGHT);
        formData.top = new FormAttachment(betaVersion, SWTUtils.zoom(12), SWT.BOTTOM);
        // The panel stretches down to 55 zoomed pixels above the shell bottom, leaving room for
        // the OK and Cancel row beneath it.
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-55));
        dependencyComposite.setLayoutData(formData);
        //确认按钮
        buttonOK = new Button(shell, SWT.PUSH);
        buttonOK.setText("确定");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(dependencyComposite, SWTUtils.zoom(10), SWT.BOTTOM);
        // OK ends at 45% of the width and Cancel starts at 55%, so the two fixed-size buttons sit
        // as a centred pair with a gap between them.
        formData.right = new FormAttachment(45);
        buttonOK.setLayoutData(formData);
        buttonOK.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));
        //取消
        Button buttonCancel = new Button(shell, SWT.PUSH);
        buttonCancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(buttonOK, 0, SWT.TOP);
        formData.left = new FormAttachment(55);
        buttonCancel.setLayoutData(formData);
        buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));
        //插件名称选择后，相关联动
        pluginNameEditor.addModifyListener(e -> {
           String pluginName = pluginNameEditor.getValue();
           SolutionPluginDefinition solutionPluginDefinition = ((SolutionPluginDefinitionManager) ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)).getSolutionPlugin(pluginName);
           // An unknown or empty plugin name clears both version fields and disables the market
           // button.
           if (solutionPluginDefinition == null) {
               currentVersionEditor.setValue("");
               packVersionEditor.setValue("");
               marketButton.setEnabled(false);
           } else {
               //当前版本
               String currentVersion = solutionPluginDefinition.getVersion();
               // Cuts the text from one character before "Beta", dropping the separator too:
               // "1.2.3-Beta" has "Beta" at index 6, so substring(0, 5) yields "1.2.3".
               if (currentVersion.contains("Beta")) {
                   currentVersion = currentVersion.substring(0, currentVersion.indexOf("Beta") - 1);
               }
               currentVersionEditor.setValue(currentVersion);
               //打包版本
               String packVersion = currentVersion;
               // A three-part version such as "1.2.3" is proposed unchanged and a two-part one
               // such as "1.2" becomes "1.2.0". Any other form leaves the pack version field as it
               // was, for the user to type.
               if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){2}$")) {
                   packVersionEditor.setValue(packVersion);
               } else if(currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){1}$")) {
                   packVersionEditor.setValue(currentVersion + ".0");
               }
               marketButton.setEnabled(true);    //图标可用

               // Loads the selected plugin into the dependency panel, which supplies both the
               // dependency list and the version description read by the OK handler.
               dependencyComposite.setPlugin(solutionPluginDefinition);
           }
        });
        //progress bar
        progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
        formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.right = new FormAttachment(100);
        formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
        formData.bottom = new FormAttachment(100, 0);
        progressBar.setLayoutData(formData);
        progressBar.setVisible(false);

        // Centres the shell before the combos are filled, so the list loading below happens while
        // the dialog is already on screen.
        showInScreenCenter(shell);

        //加载应用
        //加载二进制应用
        String[] solutionNames = ((SolutionDefinitionManager) ObjectContainer.getInstance(SolutionDefinitionManager.class)).getSolutions().stream() // 加载所有应用
                .filter(s -> s.getDeploymentMode() == SolutionDeploymentMode.Package) // 只加载二进制应用
                .map(s -> s.getSolutionName())
                .toArray(size -> new String[size]);
        //如果应用为空
        if (solutionNames == null || solutionNames.length == 0) {
            solutionNameEditor.setItems();
            solutionNameEditor.setValue("");
        } else {
            // Filling the solution combo is the last step, after both modify listeners are
            // registered, so a modify event it raises can cascade into the plugin list, versions
            // and dependency panel.
            solutionNameEditor.setItems(solutionNames);
            solutionNameEditor.setValue(solutionNames[0]);
        }

    }

    /**
     * 跳转至应用商店
     * @param e
     */
    private void openMarketVersion(SelectionEvent e) {
        // Opens the store's version window for the selected plugin. Blank solution or plugin names
        // do nothing, and a missing store id or any exception is reported in an information dialog
        // instead of being thrown.
        String solutionName = solutionNameEditor.getValue();
        String solutionPluginName = pluginNameEditor.getValue();
        if (StringUtils.isBlank(solutionName) || StringUtils.isBlank(solutionPluginName)) {
            return;
        }
        try {
            //判断应用插件在应用商店是否存在
            String pluginId = MarketUtil.getAppPluginId(solutionName, solutionPluginName);
            if (StringUtils.isBlank(pluginId)) {
                MessageDialog.openInformation(shell, "提示", "未在商店找到匹配的插件");
                return;
            }
            new PluginVersion(pluginId).open();
        } catch (Exception ex) {
            MessageDialog.openInformation(shell, "提示", ex.getMessage());
            return;
        }
    }

    /**
     * Resolves the repository root from the plugin's working-copy folder under WEB-INF/layers/plg
     * and appends /tags/plg/<solution>/<plugin>. For solution "crm" and plugin "sale" the dialog
     * opens root + "/tags/plg/crm/sale". Any failure is shown as a message.
     */
    private void openSVNHistory(SelectionEvent e) {
        String solutionName = solutionNameEditor.getValue();
        String solutionPluginName = pluginNameEditor.getValue();
        if (StringUtils.isBlank(solutionName) || StringUtils.isBlank(solutionPluginName)) {
            return;
        }
        try {
            SVNClient svnUtils = SVNClient.get();
            File dravedorDir = FrameworkEnvironment.getDravedorDir();
            File layer = new File(dravedorDir, String.format("Project/Server/DravedorERP/WEB-INF/layers/plg/%s/%s", solutionName, solutionPluginName));
            SVNURL rootURL = svnUtils.getRepositoryRootURL(layer);
            SVNURL layerURL = rootURL.appendPath(new StringBuilder("/tags/plg/").append(solutionName).append("/").append(solutionPluginName).toString(), false);
            SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(layerURL);
            historyDialog.open();
        } catch (Exception ex) {
            MessageDialog.openInformation(shell, "提示", ex.getMessage());
        }
    }

    /**
     * 确定
     * @param e
     */
    private void buttonOK(SelectionEvent e) {
        // Checks run in order and stop at the first failure: solution, plugin and pack version
        // must be non-blank, the version must pass PackageConstant.versionCheck, and the
        // description must be non-blank and differ from the panel's template text.
        String solutionName = solutionNameEditor.getValue();
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openInformation(shell, "提示", "应用名称不允许为空");
            return;
        }
        String pluginName = pluginNameEditor.getValue();
        if (StringUtils.isBlank(pluginName)) {
            MessageDialog.openInformation(shell, "提示", "插件名称不允许为空");
            return;
        }
        String packVersion = packVersionEditor.getValue();
        if (StringUtils.isBlank(packVersion)) {
            MessageDialog.openInformation(shell, "提示", "打包版本不允许为空");
            return;
        }
        //判断版本号是否符合规范 3位
        if(!PackageConstant.versionCheck(packVersion)) {
            MessageDialog.openInformation(shell, "提示", "应用版本不符合版本规范x.y.z (示例：1.0.0)");
            return;
        }
        String description = dependencyComposite.getDescription();
        if(StringUtils.isBlank(description)){
            MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
            return;
        }
        // This exact text is the unfilled new/adjust/delete template, so submitting it counts as
        // having no description.
        if(description.equals("【新增】\r\n1、新增xxxx；\r\n2、新增xxxx；\r\n\r\n【调整】\r\n1、调整xxx;\r\n2、调整xxx;\r\n\r\n【删除】\r\n1、删除xxx;\r\n2、删除xxx;")){
            MessageDialog.openInformation(shell, "提示", "请填写版本说明");
            return;
        }
        boolean markVersion = markVersionEditor.getValue();
        boolean uploadMarket = uploadMarketEditor.getValue();
        // Boxed Boolean that is unboxed in the check below.
        Boolean beta = betaVersion.getValue();
        //当前版本
        SolutionPluginDefinition solutionPluginDefinition = ((SolutionPluginDefinitionManager) ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)).getSolutionPlugin(pluginName);
        // A release version may not equal the stored version. A beta skips this check because its
        // final number is fetched from the store rather than taken from the field. The comparison
        // uses the raw stored version, including any Beta suffix.
        if (!beta && packVersion.equals(solutionPluginDefinition.getVersion())) {
            MessageDialog.openInformation(shell, "提示", "打包版本不能与当前版本一致");
            return;
        }
        // OK is disabled and the progress bar shown before the thread starts, so a second click
        // cannot launch a parallel pack; the worker's outer finally restores both.
        buttonOK.setEnabled(false);
        progressBar.setVisible(true);
        // Widget values, including the dependencies, are read here on the UI thread because SWT
        // widgets may not be accessed from the worker; the thread uses only these captured locals.
        List<Dependency> dependencies = dependencyComposite.getDependencies();

        new Thread(() -> {

            // Workspace auto-build is switched off while files are rewritten. The outer finally
            // turns it back on only when it was on at the start.
            boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
            if (automaticallyBuild) {
                EclipsePluginUtils.disableAutomaticallyBuild();
            }
            PackPluginLayer pluginLayer = null;

            try {
                //上传前 先调用插件依赖校验,存在错误的不允许上传
                List<RelationError> checkRelations = new PackReferenceCheck().checkPlugin(pluginName);   //获取返回的集合
                if (!checkRelations.isEmpty()) {
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            NodeRelationErrorDialog dialog = new NodeRelationErrorDialog(shell, "存在错误的节点引用", checkRelations);
                            dialog.open();
                        }
                    });
                    return;
                }
                File dravedorDir = FrameworkEnvironment.getDravedorDir();

                File projectDir = new File(dravedorDir, "Project");
                //需要处理的文件
                File[] files = new File[]{
                        new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/plg/%s/%s/binary/lib", solutionName, pluginName)),    //服务端二进制编译文件
                        new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/plg/%s/%s/model", solutionName, pluginName)),  //模型文件
                        new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/plg/%s/%s/%s", solutionName, pluginName, "ApplicationPlugin.xml")), //服务端插件 xml
                        new File(projectDir, String.format("/Server/LayerProject/plg_%s", pluginName)),   //服务端插件源码文件
                        new File(projectDir, String.format("/Client/DravedorERP/layers/plg/%s/%s", solutionName, pluginName)),  //客户端二进制jar包
                        new File(projectDir, String.format("/Client/LayerProject/src/plg_%s", pluginName))    //客户端插件源码文件
                };
                // Times the occupation check of those paths plus the plugin's .plugin backup under
                // BakProject and logs the elapsed milliseconds.
                long begin = System.currentTimeMillis();
                //文件是否被占用校验
                ActionsUtil.checkFileOccupation(files);
                ActionsUtil.checkFileOccupation(new File(dravedorDir, String.format("BakProject/%s%s", pluginName, ".plugin")));
                long end = System.currentTimeMillis();
                log.info("检查文件占用时间花费：" + (end - begin) + "ms");

                //版本标记
                if (markVersion) {
                    //检查标记前是否需要提交
                    try {
                        SVNClient.get().checkBeforeMark(files);
                    } catch (Exception ex) {
                        log.error("版本标记错误", ex);
                        Display.getDefault().syncExec(() -> {
                            progressBar.setVisible(false);
                            buttonOK.setEnabled(true);
                            MessageDialog.openInformation(shell, "提示", ex.getMessage());
                        });
                        return;
                    }
                }
                //调整版本
                JSONObject param = new JSONObject();
                param.put("nameSpace", pluginName);
                param.put("type", 1);  //插件类型
                param.put("versionId", packVersion);   //xx 版本
                String newVersion = beta ? MarketUtil.fetchBetaVersion(param) : packVersion;   //beta版本从商店获取版本号
                //cache plugin xml
                File pluginXmlFile = new File(solutionPluginDefinition.getSolutionPluginDir() + "/ApplicationPlugin.xml");
                File tempXmlFile = ActionsUtil.backupTempXml(pluginXmlFile);
                try {
                    pluginLayer = new PackPluginLayer(solutionName, pluginName, newVersion, dependencies);
                    // After packing, layer and plugin definitions are re-resolved so the in-memory
                    // registry matches the files just written.
                    File targetFile = pluginLayer.pack();
                    ((LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class)).resolveLayers();
                    ((SolutionPluginDefinitionManager) ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)).resolveSolutionPlugins();
                    //上传商店
                    if (uploadMarket) {
                        try {
                            AppMarketServiceImpl appMarketService = new AppMarketServiceImpl();
                            appMarketService.uploadSolutionPlugin(targetFile, description, false, beta);
                        } catch (Exception ex) {
                            // Upload failure is rethrown as a RuntimeException so that it reaches
                            // the rollback catch below.
                            throw new RuntimeException("插件上传应用商店错误： " + ex.getMessage(), ex);
                        }
                    }
                    //版本标记
                    if (markVersion) {
                        try {
                            // The tag path combines solution, plugin and the final version, e.g.
                            // "/plg/crm/sale/1.2.0", and the description doubles as the tag
                            // message.
                            SVNClient.get().markTagByWC(files, String.format("/plg/%s/%s/%s", solutionName, pluginName, newVersion), description);
                        } catch (Exception ex) {
                            throw new RuntimeException("插件标记SVN Tag错误", ex);
                        }
                    }
                } catch (Exception be) {
                    try {
                        ActionsUtil.rollbackXmlAndDelete(tempXmlFile, pluginXmlFile,
                                String.format("%s%s", pluginName, ".plugin")); //插件xml回滚 删除插件缓存
                        //重新加载插件
                        ((LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class)).resolveLayers();
                        ((SolutionDefinitionManager) ObjectContainer.getInstance(SolutionDefinitionManager.class)).resolveSolutions();
                    } catch (Exception ce) {
                        throw new RuntimeException(be.getMessage() + "\n" + ce.getMessage());
                    }
                    throw be;
                } finally {
                    //删除临时备份文件
                    if (tempXmlFile != null && tempXmlFile.exists()) {
                        ActionsUtil.deleteTempXmlFile(tempXmlFile);
                    }
                }
                // Reached only when packing, upload and tagging all succeeded; it reports the
                // final version, which for a beta is the store's number.
                Display.getDefault().syncExec(() -> {
                    MessageDialog.openInformation(shell, "提示", "插件打包完成, 版本为：" + newVersion);
                });

            } catch (AntBuildFailException buildException) {
                Display.getDefault().syncExec(() -> {
                    AntBuildResultDialog antBuildResultDialog = new AntBuildResultDialog(shell, buildException);
                    antBuildResultDialog.open();
                });
                return;
            } catch (Throwable ex) {
                log.error(String.format("插件【%s】打包错误", solutionName), ex);
                ActionsUtil.showExceptionDialog(shell, "提示", String.format("插件打包错误：%s", ex.getMessage()), ex);
            } finally {
                // Runs on every exit path, including the early returns, restoring auto-build,
                // deleting the packer's temp dir and re-enabling OK with the progress bar hidden.
                if (automaticallyBuild) {
                    EclipsePluginUtils.enableAutomaticallyBuild();
                }

                // delete temp dir
                File tempDir = pluginLayer != null ? pluginLayer.getTempDir() : null;
                if (tempDir != null) {
                    FileUtils.deleteQuietly(tempDir);
                }

                Display.getDefault().syncExec(() -> {
                    buttonOK.setEnabled(true);
                    progressBar.setVisible(false);
                });
            }
        }).start();

    }

}
