/*
 * Shows a modal dialog for packing a source-deployed solution as a GPK or APP package, then does
 * the packing on a background thread. run() builds the widgets and adds listeners that keep the
 * version, pack-type, upload and beta fields consistent. buttonOK validates the input, then hands
 * off to a worker thread. The worker checks node references and file occupation, optionally
 * pre-checks SVN, and packs. For GPK it may also upload to the market; it then re-resolves layers
 * and solutions and may tag the sources in SVN. The worker shares the widget fields with the UI
 * thread but reaches them only through Display syncExec or asyncExec.
 */
package dravedor.gdt.actions.solution;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ant.AntBuildFailException;
import dravedor.gdt.ant.PackSolutionLayer;
import dravedor.gdt.ant.ui.AntBuildResultDialog;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.core.ApplicationSerializer;
import dravedor.gdt.core.ApplicationSerializerImpl;
import dravedor.gdt.depend.AppDependencyComposite;
import dravedor.gdt.market.MarketUtil;
import dravedor.gdt.market.SolutionVersion;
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

/**
 * Workbench action whose run opens the packing dialog; each run replaces the shell and every
 * widget field with new instances.
 */
public class PackSolutionGPKAction extends WorkbenchWindowActionDelegateAdapter {

    /**
     * Pack type values shown in the pack-type combo and compared by the listeners and the worker;
     * the lowercase form names the package file deleted on rollback.
     */
    private static final String PACK_TYPE_GPK = "GPK";
    private static final String PACK_TYPE_APP = "APP";
    /**
     * Used only on the GPK path to produce the package file that may then be uploaded.
     */
    private ApplicationSerializer applicationSerializer = new ApplicationSerializerImpl();
    /**
     * Parent for every message dialog, including those the worker thread opens through the
     * Display.
     */
    private Shell shell;
    private ComboEditor solutionNameEditor;
    private StringEditor packVersionEditor;
    private ComboEditor packTypeEditor;
    private BooleanEditor uploadMarket;
    private BooleanEditor markVersionEditor;
    private ProgressBar progressBar;
    private ImageButton marketButton;
    /**
     * The two listeners below keep one rule: beta checked implies upload checked.
     */
    private BooleanEditor betaVersion;
    /**
     * Disabled while a pack runs and re-enabled when the worker finishes or an SVN pre-check
     * fails.
     */
    private Button button_Confirm;
    /**
     * Supplies the dependency list and the version description that buttonOK reads.
     */
    private AppDependencyComposite dependencyComposite;

    /**
     * Builds and lays out the dialog, fills the solution list, wires the listeners, then
     * preselects the first solution and the GPK pack type.
     */
    public void run(IAction action) {
        Display display = Display.getCurrent();
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("应用打包");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(550), SWTUtils.zoom(445));
        solutionNameEditor = new ComboEditor(shell, "应用名称");
        solutionNameEditor.setLabelRatio(35);
        solutionNameEditor.setRequired(false);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(10));
        formData.left = new FormAttachment(0, SWTUtils.zoom(5));
        // Right edge sits at 35% of the dialog width, so the name combo takes the left column.
        formData.right = new FormAttachment(35);
        solutionNameEditor.setLayoutData(formData);

        StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
        currentVersionEditor.setLabelRatio(40);
        // Read-only; the solution-name listener fills it with the stored version minus any Beta
        // suffix.
        currentVersionEditor.setEditable(false);
        currentVersionEditor.setRequired(false);
        currentVersionEditor.rightLayoutData(solutionNameEditor, 10, 65, 0, true);

        markVersionEditor = new BooleanEditor(shell, "版本标记");
        markVersionEditor.setLabelRatio(60);
        markVersionEditor.setRequired(false);
        markVersionEditor.rightLayoutData(currentVersionEditor, 10, 88, -5, true);
        // Starts unchecked, so SVN pre-check and tagging happen only when the user asks for them.
        markVersionEditor.setValue(false);

        packTypeEditor = new ComboEditor(shell, "打包方式");
        packTypeEditor.setLabelRatio(35);
        packTypeEditor.setRequired(false);

        packTypeEditor.setItems(PACK_TYPE_GPK, PACK_TYPE_APP);
        packTypeEditor.belowLayoutData(solutionNameEditor, 10, true);

        packVersionEditor = new StringEditor(shell, "打包版本");
        packVersionEditor.setLabelRatio(40);
        formData = new FormData();
        // Shares its top with the pack-type combo and its left and right edges with the
        // current-version field, giving a second row under it.
        formData.top = new FormAttachment(packTypeEditor, 0, SWT.TOP);
        formData.left = new FormAttachment(currentVersionEditor, 0, SWT.LEFT);
        formData.right = new FormAttachment(currentVersionEditor, 0, SWT.RIGHT);
        packVersionEditor.setLayoutData(formData);

        marketButton = new ImageButton(shell, Images.loadImage("/market.png"),
            Images.loadImage("/market.png"));
        formData = new FormData();
        formData.left = new FormAttachment(packVersionEditor, SWTUtils.zoom(3), SWT.RIGHT);
        formData.top = new FormAttachment(packVersionEditor, 0, SWT.TOP);
        formData.bottom = new FormAttachment(packVersionEditor, 0, SWT.BOTTOM);
        marketButton.setLayoutData(formData);
        marketButton.addSelectionListener(
            SelectionListener.widgetSelectedAdapter(this::openMarketVersion));
        // Stays disabled until the solution-name listener sees a non-blank name.
        marketButton.setEnabled(false);

        uploadMarket = new BooleanEditor(shell, "上传商店");
        uploadMarket.setLabelRatio(60);
        uploadMarket.setRequired(false);
        uploadMarket.belowLayoutData(markVersionEditor, 10, true);
        uploadMarket.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Clearing upload also clears beta, because beta is only allowed together with
                // upload.
                if (!uploadMarket.getValue()) {
                    betaVersion.setValue(false);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        betaVersion = new BooleanEditor(shell, "Beta");
        betaVersion.setLabelRatio(60);
        betaVersion.setRequired(false);
        betaVersion.rightLayoutData(uploadMarket, 0, 100, -5, true);
        betaVersion.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Checking beta forces upload on; unchecking beta leaves upload as it is.
                if (betaVersion.getValue()) {
                    uploadMarket.setValue(true);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        dependencyComposite = new AppDependencyComposite(shell, SWT.NONE, true);
        formData = new FormData();
        formData.left = new FormAttachment(packTypeEditor, SWTUtils.zoom(7), SWT.LEFT);
        formData.right = new FormAttachment(betaVersion, 0, SWT.RIGHT);
        formData.top = new FormAttachment(packTypeEditor, SWTUtils.zoom(12), SWT.BOTTOM);
        // Bottom edge stops 55 zoomed pixels above the dialog bottom, leaving room for the buttons
        // and progress bar.
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-55));
        dependencyComposite.setLayoutData(formData);

        button_Confirm = new Button(shell, SWT.PUSH);
        button_Confirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(dependencyComposite, SWTUtils.zoom(10), SWT.BOTTOM);
        // The confirm button's right edge at 45% and the cancel button's left edge at 55% centre
        // the pair with a gap between them.
        formData.right = new FormAttachment(45);
        button_Confirm.setLayoutData(formData);
        button_Confirm.addSelectionListener(
            SelectionListener.widgetSelectedAdapter(this::buttonOK));

        Button button_Cancel = new Button(shell, SWT.PUSH);
        button_Cancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(button_Confirm, 0, SWT.TOP);
        formData.left = new FormAttachment(55);
        button_Cancel.setLayoutData(formData);
        button_Cancel
            .addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

        // Lists only solutions whose deployment mode is Source; other solutions cannot be picked
        // here.
        String[] sourceSolutions = ObjectContainer
            .getInstance(SolutionDefinitionManager.class).getSolutions()
            .stream()
            .filter(solution -> solution
                .getDeploymentMode() == SolutionDeploymentMode.Source)
            .map(solution -> solution.getSolutionName())
            .toArray(String[]::new);
        solutionNameEditor.setItems(sourceSolutions);
        solutionNameEditor.addModifyListener(e -> {
            String solutionName = solutionNameEditor.getValue();
            // A blank name disables the market button and clears the pack version; the dependency
            // composite and current version keep their previous values.
            if (StringUtils.isBlank(solutionName)) {
                marketButton.setEnabled(false);
                packVersionEditor.setValue("");
                return;
            }
            marketButton.setEnabled(true);
            SolutionDefinition solutionDefinition = ObjectContainer
                .getInstance(SolutionDefinitionManager.class)
                .getSolution(solutionName);
            dependencyComposite.setSolution(solutionDefinition);
            String currentVersion = solutionDefinition.getSolutionVersion();
            // 去掉 Beta 后缀及其前面的分隔符
            if (currentVersion.contains("Beta")) {
                // Example: "1.2.0-Beta3" has "Beta" at index 6, so substring(0, 5) keeps "1.2.0".
                currentVersion = currentVersion.substring(0,
                    currentVersion.indexOf("Beta") - 1);
            }
            currentVersionEditor.setValue(currentVersion);

            String packVersion = currentVersion;
            // Example: "1.2.3" is proposed unchanged and "1.2" becomes "1.2.0"; a version such as
            // "0.1.0" matches neither pattern, so the pack version field keeps its old content.
            if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){2}$")) {
                // When the stored version has no Beta suffix, this proposal equals it, and
                // buttonOK rejects that for a non-beta pack, so the user must raise it.
                packVersionEditor.setValue(packVersion);
            } else if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){1}$")) {
                packVersionEditor.setValue(currentVersion + ".0");
            }
        });
        packTypeEditor.addModifyListener(e -> {
            String packType = packTypeEditor.getValue();
            // GPK makes upload editable and checks it by default; APP clears and locks both upload
            // and beta, since neither applies to an APP package.
            if (PACK_TYPE_GPK.equals(packType)) {
                uploadMarket.setEditable(true);
                uploadMarket.setValue(true);
                betaVersion.setEditable(true);
            } else if (PACK_TYPE_APP.equals(packType)) {
                uploadMarket.setEditable(false);
                uploadMarket.setValue(false);
                betaVersion.setEditable(false);
                betaVersion.setValue(false);
            } else {
                MessageDialog.openInformation(shell, "提示",
                    String.format("无效的打包方式：%s", packType));
            }
        });

        // Indeterminate bar in the bottom 5 zoomed pixels, hidden until a pack starts.
        progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
        formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.right = new FormAttachment(100);
        formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
        formData.bottom = new FormAttachment(100, 0);
        progressBar.setLayoutData(formData);
        progressBar.setVisible(false);

        showInScreenCenter(shell);

        // Preselects the first listed solution and also hands its definition to the dependency
        // composite directly.
        if (sourceSolutions.length > 0) {
            solutionNameEditor.setValue(sourceSolutions[0]);
            dependencyComposite
                .setSolution(ObjectContainer
                    .getInstance(SolutionDefinitionManager.class)
                    .getSolution(sourceSolutions[0]));
        }
        // The dialog opens with GPK as the pack type.
        packTypeEditor.setValue("GPK");
    }

    /**
     * Opens the SVN tag history for the chosen solution. The repository root is resolved from the
     * app layers directory, and "/tags/app/<name>" is appended, for example "/tags/app/Foo". Any
     * failure is shown as a message.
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
                "Project/Server/DravedorERP/WEB-INF/layers/app");
            SVNURL rootURL = svnUtils.getRepositoryRootURL(layer);

            SVNURL solutionURL = rootURL
                .appendPath("/tags/app/" + solutionName, false);
            SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(
                solutionURL);
            historyDialog.open();
        } catch (Exception e1) {
            MessageDialog.openInformation(shell, "提示", e1.getMessage());
        }
    }

    /**
     * Bound to the market button; opens the market version dialog for the chosen solution, and any
     * failure is shown as a message.
     */
    private void openMarketVersion(SelectionEvent e) {
        String solutionName = solutionNameEditor.getValue();
        if (StringUtils.isBlank(solutionName)) {
            return;
        }

        try {
            SolutionVersion historyDialog = new SolutionVersion(solutionName);
            historyDialog.open();
        } catch (Exception e1) {
            MessageDialog.openInformation(shell, "提示", e1.getMessage());
        }
    }

    /**
     * Checks the name, version, version format and description in that order, stopping at the
     * first failure with a message and leaving the dialog open. If all pass, it starts the packing
     * thread.
     */
    public void buttonOK(SelectionEvent event) {
        String solutionName = solutionNameEditor.getValue();
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openInformation(shell, "提示", "打包应用不允许为空");
            return;
        }
        String packVersion = packVersionEditor.getValue();
        if (StringUtils.isBlank(packVersion)) {
            MessageDialog.openInformation(shell, "提示", "打包版本号不允许为空");
            return;
        }
        // The message asks for the x.y.z form, for example 1.0.0.
        if (!PackageConstant.versionCheck(packVersion)) {
            MessageDialog.openInformation(shell, "提示", "应用版本不符合版本规范x.y.z (示例：1.0.0)");
            return;
        }
        String description = dependencyComposite.getDescription();

        if (StringUtils.isBlank(description)) {
            MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
            return;
        }

        // 版本说明仍是未修改的模板
        if (description.equals("【新增】" + "\r\n" + "1、新增xxxx；" + "\r\n" + "2、新增xxxx；" + "\r\n" + "\r\n"
            + "【调整】" + "\r\n" + "1、调整xxx;" + "\r\n" + "2、调整xxx;" + "\r\n" + "\r\n"
            + "【删除】" + "\r\n" + "1、删除xxx;" + "\r\n" + "2、删除xxx;")) {
            MessageDialog.openInformation(shell, "提示", "请填写版本说明");
            return;
        }

        boolean markVersion = markVersionEditor.getValue();
        String packType = packTypeEditor.getValue();
        boolean market = uploadMarket.getValue();
        // Boxed Boolean; it is unboxed in the version check below and when choosing the version to
        // pack.
        Boolean beta = betaVersion.getValue();
        SolutionDefinition solutionDefinition = ObjectContainer
            .getInstance(SolutionDefinitionManager.class)
            .getSolution(solutionName);
        // Beta packs skip this check because their version number is fetched from the market
        // instead of taken from the field.
        if (!beta && packVersion.equals(solutionDefinition.getSolutionVersion())) {
            MessageDialog.openInformation(shell, "提示", "打包版本不能与当前版本一致");
            return;
        }
        // The UI is put into busy state before the thread starts; the worker's finally block
        // restores it.
        progressBar.setVisible(true);
        button_Confirm.setEnabled(false);
        // Read on the UI thread before the worker starts, because SWT widgets may only be touched
        // from the display thread.
        List<Dependency> dependencies = dependencyComposite.getDependencies();
        new Thread(() -> {
            // 打包期间暂停自动构建
            boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
            if (automaticallyBuild) {
                EclipsePluginUtils.disableAutomaticallyBuild();
            }
            PackSolutionLayer packAPP = null;
            try {
                List<RelationError> checkRelations = new PackReferenceCheck().checkSolution(solutionName);
                // Reference errors are shown asynchronously and packing stops; the finally block
                // still restores the button and progress bar.
                if (!checkRelations.isEmpty()) {
                    Display.getDefault().asyncExec(() -> {
                        NodeRelationErrorDialog dialog = new NodeRelationErrorDialog(shell,
                            "存在错误的节点引用", checkRelations);
                        dialog.open();
                    });
                    return;
                }
                File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
                // The six locations making up the solution: server lib, model, Application.xml,
                // server layer project, client layer and client layer source. They are checked for
                // occupation and, when marking, tagged in SVN.
                File[] sourceFiles = {
                    new File(projectDir,
                        String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/binary/lib", solutionName)),
                    new File(projectDir,
                        String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/model", solutionName)),
                    new File(projectDir,
                        String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/%s", solutionName, "Application.xml")),
                    new File(projectDir, String.format("/Server/LayerProject/app_%s", solutionName)),
                    new File(projectDir, String.format("/Client/DravedorERP/layers/app/%s", solutionName)),
                    new File(projectDir, String.format("/Client/LayerProject/src/app_%s", solutionName))};
                // Both occupation checks are timed together and the elapsed milliseconds are
                // logged.
                long beginTime = System.currentTimeMillis();
                ActionsUtil.checkFileOccupation(sourceFiles);
                // Example: GPK for solution Foo checks BakProject/Foo.gpk under the Dravedor
                // directory.
                String suffixPackStr = "";
                if (PACK_TYPE_GPK.equals(packType)) {
                    suffixPackStr = ".gpk";
                } else if (PACK_TYPE_APP.equals(packType)) {
                    suffixPackStr = ".app";
                }
                ActionsUtil.checkFileOccupation(new File(FrameworkEnvironment.getDravedorDir(),
                    "BakProject/" + solutionName + suffixPackStr));
                long endTime = System.currentTimeMillis();
                log.info("检查文件占用时间花费：" + (endTime - beginTime) + "ms");
                if (markVersion) {
                    // Runs before any packing, so an SVN problem stops the job before files
                    // change. The UI is restored here as well as in the finally block.
                    try {
                        SVNClient.get().checkBeforeMark(sourceFiles);
                    } catch (Exception e) {
                        log.error("版本标记错误", e);
                        Display.getDefault().syncExec(() -> {
                            progressBar.setVisible(false);
                            button_Confirm.setEnabled(true);
                            MessageDialog.openInformation(shell, "提示", e.getMessage());
                        });
                        return;
                    }
                }
                // Request body for fetchBetaVersion: namespace is the solution name, type 0 and
                // the requested version. A beta pack uses the returned version; otherwise the
                // typed version is used.
                JSONObject body = new JSONObject();
                body.put("nameSpace", solutionName);
                body.put("type", 0);
                body.put("versionId", packVersion);
                String newVersion = beta.booleanValue() ? MarketUtil.fetchBetaVersion(body) : packVersion;
                // Assigned before the inner try so the outer finally can delete its temp directory
                // even when packing fails.
                packAPP = new PackSolutionLayer(solutionName, newVersion, dependencies);
                File xmlFile = new File(solutionDefinition.getSolutionDir() + "/Application.xml");
                // 备份 Application.xml，打包失败时回滚
                File tempXmlFile = ActionsUtil.backupTempXml(xmlFile);
                try {
                    if (PACK_TYPE_GPK.equals(packType)) {
                        // GPK path: the serializer produces the package file, which is uploaded
                        // only when upload is checked; an upload failure is rethrown with a
                        // prefixed message.
                        File applicationFile = applicationSerializer.packApplication(packAPP, solutionName, newVersion);
                        if (market) {
                            try {
                                new AppMarketServiceImpl().uploadSolution(applicationFile, description, false, beta);
                            } catch (Exception ex) {
                                throw new Exception("上传应用商店失败" + ex.getMessage(), ex);
                            }
                        }
                    } else if (PACK_TYPE_APP.equals(packType)) {
                        // APP path: the package is written to BakProject/<name>.app under the
                        // project base path.
                        packAPP.setpackFile(new File(ProjectConstants.getBasePath().getAbsolutePath(),
                            String.format("BakProject/%s.app", solutionName)));
                        packAPP.pack();
                    }
                    // Re-resolving layers and solutions lets the framework pick up the newly
                    // packed version.
                    ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
                    ObjectContainer.getInstance(SolutionDefinitionManager.class).resolveSolutions();
                } catch (Throwable e) {
                    try {
                        ActionsUtil.rollbackXmlAndDelete(tempXmlFile, xmlFile,
                            String.format("%s.%s", solutionName, packType.toLowerCase()));
                        ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
                    } catch (Exception ce) {
                        throw new RuntimeException(e.getMessage() + "\n" + ce.getMessage());
                    }
                    throw e;
                } finally {
                    if (tempXmlFile != null && tempXmlFile.exists()) {
                        ActionsUtil.deleteTempXmlFile(tempXmlFile);
                    }
                }
                // Success is reported before SVN tagging, so a tagging failure is shown after the
                // success message.
                Display.getDefault().syncExec(() -> MessageDialog.openInformation(shell, "提示",
                    "打包成功，版本为：" + newVersion));
                if (markVersion) {
                    try {
                        // Example: solution Foo at 1.2.0 is tagged as "/app/Foo/1.2.0", with the
                        // version description as the commit message.
                        SVNClient.get().markTagByWC(sourceFiles,
                            String.format("/app/%s/%s", solutionName, newVersion), description);
                    } catch (Exception e) {
                        throw new Exception(String.format("应用%s标记SVN版本错误", solutionName), e);
                    }
                }
            } catch (AntBuildFailException e) {
                Display.getDefault().syncExec(() -> {
                    AntBuildResultDialog dialog = new AntBuildResultDialog(shell, e);
                    dialog.open();
                });
                return;
            } catch (Exception e) {
                // Other failures, including rethrown upload and tagging errors, are logged and
                // shown in an exception dialog.
                log.error(String.format("打包%s应用错误", solutionName), e);
                ActionsUtil.showExceptionDialog(shell, "提示", e.getMessage(), e);
                return;
            } finally {
                // Runs on every exit path, including the early returns for reference errors and
                // the SVN pre-check.
                if (automaticallyBuild) {
                    EclipsePluginUtils.enableAutomaticallyBuild();
                }
                // packAPP is still null when the job stops before packing, so there is no temp
                // directory to remove.
                File tempDir = packAPP != null ? packAPP.getTempDir() : null;
                if (tempDir != null) {
                    FileUtils.deleteQuietly(tempDir);
                }
                // Restores the idle UI on the display thread.
                Display.getDefault().syncExec(() -> {
                    button_Confirm.setEnabled(true);
                    progressBar.setVisible(false);
                });
            }
        }).start();
    }

}
