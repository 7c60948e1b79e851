/*
 * Builds a modal dialog that packs one source-deployed layer into a versioned package, and can
 * also tag the sources in SVN and upload the package to the app store. run creates the widgets.
 * Each change of the layer combo reruns modifyLayerName, which resets the check boxes, fills the
 * current and proposed versions and enables options per layer name. buttonOK validates input on
 * the UI thread, then runs checks, packing, upload and tagging on a worker thread, sending dialogs
 * back to the UI through Display. Layer.xml is backed up before packing and restored, with the
 * produced package deleted, if packing or upload fails; automatic build is switched off for the
 * job and restored afterwards.
 */
package dravedor.gdt.actions.layer;

import static org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ant.AntBuildFailException;
import dravedor.gdt.ant.PackPedestalLayer;
import dravedor.gdt.ant.ui.AntBuildResultDialog;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.depend.PedestalDependencyComposite;
import dravedor.gdt.market.LayerVersion;
import dravedor.gdt.market.MarketUtil;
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
 * The fields hold widgets created in run, so the listeners and the worker thread in buttonOK can
 * read and reset them after run returns.
 */
public class PackLayerAction extends WorkbenchWindowActionDelegateAdapter {

  /**
   * Parent for every message dialog, including those raised from the worker thread.
   */
  private Shell shell;
  private ComboEditor packLayerEditor;
  private StringEditor currentVerionEditor;
  private StringEditor packVersionEditor;
  private BooleanEditor multiPackEditor;
  private BooleanEditor versionMarkEditor;
  private ProgressBar progressBar;
  private ImageButton marketButton;
  /**
   * Store-upload flag; together with betaEditor's listener, ticking Beta forces it on and
   * unticking it clears Beta.
   */
  private BooleanEditor MarketEditor;
  private BooleanEditor betaEditor;
  private Button button_Confirm;
  /**
   * Supplies the dependency list and the version description that buttonOK reads and validates.
   */
  private PedestalDependencyComposite dependencyComposite;

  @Override
  public void run(final IAction action) {
    // Each invocation builds a fresh shell and overwrites all widget fields.
    final Display display = Display.getCurrent();

    shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
    shell.setText("层打包");
    shell.setLayout(new FormLayout());
    shell.setSize(SWTUtils.zoom(480), SWTUtils.zoom(445));
    // Items come from getSourceLayers, ordered from the current layer down the lower-layer chain.
    packLayerEditor = new ComboEditor(shell, "层", getSourceLayers());
    packLayerEditor.setLabelRatio(25);
    packLayerEditor.setRequired(false);
    FormData formData = new FormData();
    formData.top = new FormAttachment(0, SWTUtils.zoom(10));
    formData.left = new FormAttachment(0, SWTUtils.zoom(10));
    formData.right = new FormAttachment(25);
    packLayerEditor.setLayoutData(formData);
    // Every change of the combo value resets the option check boxes and recomputes both version
    // fields.
    packLayerEditor.addModifyListener(e -> modifyLayerName());

    // 当前版本
    currentVerionEditor = new StringEditor(shell, "当前版本");
    currentVerionEditor.setLabelRatio(35);
    // Read-only; modifyLayerName fills it with the layer version with any Beta suffix cut off.
    currentVerionEditor.setEditable(false);
    currentVerionEditor.setRequired(false);
    currentVerionEditor.rightLayoutData(packLayerEditor, 10, 60, 0, true);

    // 打包版本
    packVersionEditor = new StringEditor(shell, "打包版本");
    packVersionEditor.setLabelRatio(35);
    // The only editable version field; buttonOK checks it is non-blank, matches x.y.z and differs
    // from the current version unless Beta is ticked.
    packVersionEditor.rightLayoutData(currentVerionEditor, 10, 100, -30, true);

    // 市场按钮
    marketButton = new ImageButton(shell, Images.loadImage("/market.png"),
        Images.loadImage("/market.png"));
    formData = new FormData();
    formData.left = new FormAttachment(packVersionEditor, SWTUtils.zoom(3), SWT.RIGHT);
    formData.top = new FormAttachment(packVersionEditor, -1, SWT.TOP);
    formData.bottom = new FormAttachment(packVersionEditor, 1, SWT.BOTTOM);
    // Stays disabled until modifyLayerName sees a non-blank layer name.
    marketButton.setEnabled(false);
    marketButton.setLayoutData(formData);
    marketButton.addSelectionListener(widgetSelectedAdapter(this::openMarketVersion));

    // 版本标记
    versionMarkEditor = new BooleanEditor(shell, "版本标记");
    versionMarkEditor.setLabelRatio(70);
    versionMarkEditor.setRequired(false);
    versionMarkEditor.setValue(false);
    formData = new FormData();
    formData.top = new FormAttachment(packLayerEditor, SWTUtils.zoom(10), SWT.BOTTOM);
    formData.left = new FormAttachment(0, SWTUtils.zoom(23));
    formData.right = new FormAttachment(25);
    versionMarkEditor.setLayoutData(formData);
    // 多层打包
    multiPackEditor = new BooleanEditor(shell, "多层打包");
    multiPackEditor.setLabelRatio(50);
    multiPackEditor.setRequired(false);
    formData = new FormData();
    formData.top = new FormAttachment(versionMarkEditor, 0, SWT.TOP);
    formData.left = new FormAttachment(25, SWTUtils.zoom(15));
    formData.right = new FormAttachment(50);
    multiPackEditor.setLayoutData(formData);
    // Becomes editable only when the selected layer is "ent".
    multiPackEditor.setEditable(false);
    // 应用市场
    MarketEditor = new BooleanEditor(shell, "上传商店");
    MarketEditor.setLabelRatio(50);
    MarketEditor.setRequired(false);
    formData = new FormData();
    formData.top = new FormAttachment(versionMarkEditor, 0, SWT.TOP);
    formData.left = new FormAttachment(50, SWTUtils.zoom(15));
    formData.right = new FormAttachment(75);
    MarketEditor.setLayoutData(formData);
    MarketEditor.setEditable(false);
    // Clearing upload also clears Beta, so a beta build is never requested without an upload.
    MarketEditor.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        if (!MarketEditor.getValue()) {
          betaEditor.setValue(false);
        }
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {

      }
    });

    // Beta
    betaEditor = new BooleanEditor(shell, "Beta");
    betaEditor.setLabelRatio(50);
    betaEditor.setRequired(false);
    formData = new FormData();
    formData.top = new FormAttachment(versionMarkEditor, 0, SWT.TOP);
    formData.left = new FormAttachment(75, SWTUtils.zoom(5));
    formData.right = new FormAttachment(100);
    betaEditor.setLayoutData(formData);
    betaEditor.setEditable(false);
    // Ticking Beta forces upload on; this mirrors the MarketEditor listener.
    betaEditor.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        if (betaEditor.getValue()) {
          MarketEditor.setValue(true);
        }
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {

      }
    });

    // Indeterminate bar in a thin band at the bottom edge; shown only while the worker thread
    // runs.
    progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
    formData = new FormData();
    formData.left = new FormAttachment(0);
    formData.right = new FormAttachment(100);
    formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
    formData.bottom = new FormAttachment(100, 0);
    progressBar.setLayoutData(formData);
    progressBar.setVisible(false);

    button_Confirm = new Button(shell, SWT.PUSH);
    button_Confirm.setText("确定");
    formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
    formData.right = new FormAttachment(45);
    formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
    button_Confirm.setLayoutData(formData);
    button_Confirm.addSelectionListener(widgetSelectedAdapter(this::buttonOK));

    Button button_Cancel = new Button(shell, SWT.PUSH);
    button_Cancel.setText("取消");
    formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
    formData.top = new FormAttachment(button_Confirm, 0, SWT.TOP);
    formData.left = new FormAttachment(55);
    button_Cancel.setLayoutData(formData);
    button_Cancel.addSelectionListener(widgetSelectedAdapter((e) -> shell.close()));

    // Fills the space between the check-box row and the buttons; enabled by modifyLayerName only
    // for layers deployed as Source.
    dependencyComposite = new PedestalDependencyComposite(shell, SWT.NONE, true);
    formData = new FormData();
    formData.left = new FormAttachment(0, SWTUtils.zoom(5));
    formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
    formData.top = new FormAttachment(betaEditor, SWTUtils.zoom(10), SWT.BOTTOM);
    formData.bottom = new FormAttachment(button_Confirm, SWTUtils.zoom(-10), SWT.TOP);
    dependencyComposite.setLayoutData(formData);
    dependencyComposite.setEnabled(false);

    // 初始化combo层
    String[] items = packLayerEditor.getItems();
    if (items != null && items.length > 0) {
      packLayerEditor.setValue(items[0]);
      packLayerEditor.notifySelectionListener();
    }

    showInScreenCenter(shell);
  }

  /**
   * Looks up the layer namespace, asks MarketUtil for the store domain id and opens the version
   * list; a blank id or any exception is reported in a message box instead.
   */
  private void openMarketVersion(SelectionEvent e) {
    String layerName = packLayerEditor.getValue();
    if (StringUtils.isBlank(layerName)) {
      return;
    }
    try {
      LayerDefinationManager manager =
          (LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class);
      LayerDefination layerDefination = manager.getLayer(layerName);

      String layerDomainId =
          MarketUtil.getLayerDomainId(layerName, layerDefination.getLayerNamespace());
      if (StringUtils.isBlank(layerDomainId)) {
        MessageDialog.openInformation(shell, "提示",
            new StringBuilder("在商店未能找到匹配的底座").append(layerDefination.getLayerNamespace()).toString());
        return;
      }
      LayerVersion dialog = new LayerVersion(null, layerDefination.getLayerLabel(), layerDomainId,
          layerName);
      dialog.open();
    } catch (Exception e1) {
      MessageDialog.openInformation(shell, "提示", e1.getMessage());
      return;
    }
  }

  /**
   * Resolves the repository root from the layer's working copy under the Dravedor directory and
   * opens the tag history for that layer.
   */
  @SuppressWarnings("unused")
  private void openSVNHistory(SelectionEvent event) {
    String layerName = packLayerEditor.getValue();
    if (StringUtils.isBlank(layerName)) {
      return;
    }
    try {
      SVNClient svnUtils = SVNClient.get();
      File layer =
          new File(FrameworkEnvironment.getDravedorDir(),
              new StringBuilder("Project/Server/DravedorERP/WEB-INF/layers/").append(layerName)
                  .toString());
      SVNURL rootURL = svnUtils.getRepositoryRootURL(layer);

      // For layer "obj" this yields <repository root>/tags/obj.
      SVNURL layerURL = rootURL.appendPath("/tags/" + layerName, false);
      SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(layerURL);
      historyDialog.open();
    } catch (Exception e) {
      log.error("打开版本历史记录错误", e);
      MessageDialog.openInformation(shell, "提示", e.getMessage());
      return;
    }
  }

  /**
   * Checks run in order and each failure shows a message and returns before the button is
   * disabled, so the dialog stays usable.
   */
  private void buttonOK(SelectionEvent event) {
    String packLayer = packLayerEditor.getValue();
    if (StringUtils.isBlank(packLayer)) {
      progressBar.setVisible(false);
      MessageDialog.openInformation(shell, "提示", "请选择需要打包的层");
      return;
    }

    String packVersion = packVersionEditor.getValue();
    if (StringUtils.isBlank(packVersion)) {
      MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
      return;
    }

    if (!PackageConstant.versionCheck(packVersion)) {
      MessageDialog.openInformation(shell, "提示",
          String.format("打包版本%s不符合版本规范x.y.z (示例：1.0.0)", packVersion));
      return;
    }

    boolean versionMark = versionMarkEditor.getValue();
    boolean multiLayer = multiPackEditor.getValue();
    Boolean uploadMarket = MarketEditor.getValue();
    Boolean beta = betaEditor.getValue();


    LayerDefinationManager instance =
        (LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class);
    // The definition is captured here and reused by the worker thread for namespace, layer
    // directory and refresh.
    LayerDefination layerDefination = instance.getLayer(packLayer);

    // Compares with the raw stored version, which may still carry a Beta suffix. Example: current
    // "1.2.0" and typed "1.2.0" is rejected unless Beta is ticked, since for beta the real version
    // comes from the store.
    if (!beta && packVersion.equals(layerDefination.getLayerVersion())) {
      MessageDialog.openInformation(shell, "提示", "打包版本不能与当前版本一致");
      return;
    }

    String versionDesc = dependencyComposite.getDescription();
    if (StringUtils.isBlank(versionDesc)) {
      MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
      return;
    } else if (versionDesc.equals(
        "【新增】\r\n1、新增xxxx；\r\n2、新增xxxx；\r\n\r\n【调整】\r\n1、调整xxx;\r\n2、调整xxx;\r\n\r\n【删除】\r\n1、删除xxx;\r\n2、删除xxx;")) {
      MessageDialog.openInformation(shell, "提示", "请填写版本说明");
      return;
    }
    // Disabled here and re-enabled in the worker's finally block, which prevents a second
    // concurrent pack.
    button_Confirm.setEnabled(false);
    progressBar.setVisible(true);
    // 依赖关系
    List<Dependency> dependencies = dependencyComposite.getDependencies();

    new Thread(() -> {
      // The original state is remembered so automatic build is re-enabled only if it was on
      // before.
      boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
      if (automaticallyBuild) {
        // 关闭自动构建
        EclipsePluginUtils.disableAutomaticallyBuild();
      }
      PackPedestalLayer pedestalLayer = null;
      try {
        // 进行打包节点引用检测
        List<RelationError> checkRelations = new PackReferenceCheck().checkLayer();
        if (!checkRelations.isEmpty()) {
          Display.getDefault().asyncExec(new Runnable() {
            public void run() {
              NodeRelationErrorDialog dialog =
                  new NodeRelationErrorDialog(shell, "存在错误的节点引用", checkRelations);
              dialog.open();
            }
          });
          return;
        }

        // 本地待打包源码
        File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
        // These six locations are checked for locks and, when versionMark is set, checked and
        // tagged in SVN.
        File[] sourceFiles =
            new File[] {
                new File(projectDir, String.format(
                    "/Server/DravedorERP/WEB-INF/layers/%s/binary/lib", packLayer)),
                new File(projectDir, String.format(
                    "/Server/DravedorERP/WEB-INF/layers/%s/model", packLayer)),
                new File(projectDir, String.format(
                    "/Server/DravedorERP/WEB-INF/layers/%s/%s", packLayer, "Layer.xml")),
                new File(projectDir, String.format("/Server/LayerProject/layer_%s", packLayer)),
                new File(projectDir, String.format("/Client/DravedorERP/layers/%s", packLayer)),
                new File(projectDir, String.format("/Client/LayerProject/src/layer_%s", packLayer))};

        // For a beta build the store computes the actual version from this request; otherwise the
        // typed version is used unchanged in the backup name, package name, tag and success
        // message.
        JSONObject body = new JSONObject();
        body.put("nameSpace", layerDefination.getLayerNamespace());
        body.put("type", 2);
        body.put("versionId", packVersion);
        String newVersion = beta ? MarketUtil.fetchBetaVersion(body) : packVersion;

        long beginTime = System.currentTimeMillis();
        // 检查文件是否被占用
        ActionsUtil.checkFileOccupation(sourceFiles);
        // 检查lyr文件是否被占用
        File packagedBackupFile =
            new File(FrameworkEnvironment.getDravedorDir(), String.format(
                "BakProject/layer_%s_%s.lyr", packLayer, newVersion));
        ActionsUtil.checkFileOccupation(packagedBackupFile);
        long endTime = System.currentTimeMillis();
        log.info(
            new StringBuilder("检查文件占用时间花费：").append(endTime - beginTime).append("ms").toString());
        // 版本标记
        if (versionMark) {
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

        // 备份Layer.xml
        File xmlFile =
            new File(new StringBuilder(String.valueOf(layerDefination.getLayerDir())).append(
                "/Layer.xml").toString());
        // Packing may change Layer.xml; the backup lets the catch block restore it.
        File tempXmlFile = ActionsUtil.backupTempXml(xmlFile);
        try {
          // Assigned to the outer variable so the outer finally can delete its temp directory even
          // when packing fails.
          pedestalLayer = new PackPedestalLayer(packLayer, newVersion, multiLayer, dependencies);
          // 执行打包
          File packFile = pedestalLayer.pack();
          // 打包结束后，刷新层管理器
          instance.resolveLayers();

          // 上传商店
          if (uploadMarket) {
            try {
              AppMarketServiceImpl marketService = new AppMarketServiceImpl();
              marketService.uploadPedestal(packLayer, packFile, versionDesc, beta);
            } catch (Exception ex) {
              // Rethrown with a prefixed message so the catch below rolls back the package just
              // built.
              throw new Exception(new StringBuilder("上传应用商店失败").append(ex.getMessage())
                  .toString(), ex);
            }
          }

          // 标记版本
          if (versionMark) {
            // A tagging failure here comes after a successful pack and upload; it is reported and
            // returns without rollback, so Layer.xml changes and the package are kept. Example tag
            // path: "/obj/1.2.0".
            try {
              SVNClient.get().markTagByWC(sourceFiles,
                  String.format("/%s/%s", packLayer, newVersion), versionDesc);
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
        } catch (Exception e) {
          try {
            String lyrStr = multiLayer ? "lyrs" : "lyr";
            ActionsUtil.rollbackXmlAndDelete(tempXmlFile, xmlFile, String.format("layer_%s_%s.%s",
                packLayer, newVersion, lyrStr));
            instance.resolveLayers();
          } catch (Exception ce) {
            throw new RuntimeException(new StringBuilder(String.valueOf(e.getMessage())).append("\n")
                .append(ce.getMessage()).toString());
          }
          throw e;
        } finally {
          // The temporary Layer.xml backup is removed on success, failure and early return alike.
          if (tempXmlFile != null && tempXmlFile.exists()) {
            ActionsUtil.deleteTempXmlFile(tempXmlFile);
          }
        }

        // Reached only when no step returned early; closing the shell disposes the widgets, which
        // the finally block accounts for.
        Display.getDefault().syncExec(() -> {
          MessageDialog.openInformation(shell, "提示",
              String.format("%s层打包成功, 版本为%s", packLayer, newVersion));
          shell.close();
        });

      } catch (AntBuildFailException e) {
        Display.getDefault().syncExec(() -> {
          AntBuildResultDialog dialog = new AntBuildResultDialog(shell, e);
          dialog.open();
        });
      } catch (Throwable ex) {
        log.error(String.format("%s层打包错误", packLayer), ex);
        ActionsUtil.showExceptionDialog(shell, "提示",
            String.format("%s层打包错误：%s", packLayer, ex.getMessage()), ex);
      } finally {
        if (automaticallyBuild) {
          EclipsePluginUtils.enableAutomaticallyBuild();
        }
        // The pack temp directory is deleted only if a PackPedestalLayer was created.
        File tempDir = pedestalLayer != null ? pedestalLayer.getTempDir() : null;
        if (tempDir != null) {
          FileUtils.deleteQuietly(tempDir);
        }
        Display.getDefault().syncExec(() -> {
          // After a successful pack the shell is already closed, so the disposed check avoids
          // touching dead widgets.
          if (!progressBar.isDisposed()) {
            progressBar.setVisible(false);
            button_Confirm.setEnabled(true);
          }
        });
      }
    }).start();
  }

  private void modifyLayerName() {
    // Every change starts by clearing and locking all three option boxes; the switch below unlocks
    // them per layer.
    String layerName = packLayerEditor.getValue();
    // 控制相关按钮的可编辑性
    multiPackEditor.setValue(false);
    multiPackEditor.setEditable(false);
    MarketEditor.setValue(false);
    MarketEditor.setEditable(false);
    betaEditor.setValue(false);
    betaEditor.setEditable(false);

    // A blank name clears both version fields and disables the store button.
    if (StringUtils.isBlank(layerName)) {
      currentVerionEditor.setValue("");
      packVersionEditor.setValue("");
      marketButton.setEnabled(false);
      return;
    }
    marketButton.setEnabled(true);

    LayerDefinationManager definationManager =
        (LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class);
    LayerDefination layerDefination = definationManager.getLayer(layerName);
    dependencyComposite.setPedestal(layerDefination);
    dependencyComposite.setEnabled(layerDefination.getDeploymentMode() == LayerDeploymentMode.Source);

    String currentVersion = layerDefination.getLayerVersion();
    // Cuts from one character before "Beta", dropping the separator too; for example "1.2.0-Beta1"
    // becomes "1.2.0".
    if (currentVersion.contains("Beta")) {
      currentVersion = currentVersion.substring(0, currentVersion.indexOf("Beta") - 1);
    }
    currentVerionEditor.setValue(currentVersion);

    String packVersion = currentVersion;
    // Three-part versions with a nonzero leading digit are proposed as is; two-part ones get ".0"
    // added, so "1.2" becomes "1.2.0". Any other form, such as "0.1.0", leaves the pack version
    // field with its previous value.
    if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){2}$")) {
      packVersionEditor.setValue(packVersion);
    } else if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){1}$")) {
      packVersionEditor.setValue(new StringBuilder(String.valueOf(currentVersion)).append(".0")
          .toString());
    }

    // 根据层名重新设置相关控件的可编辑性
    switch (layerName) {
      case "obj":
        MarketEditor.setEditable(true);
        betaEditor.setEditable(true);
        break;
      case "sys":
        break;
      case "ent":
        multiPackEditor.setEditable(true);
        break;
      case "iny":
        MarketEditor.setEditable(true);
        betaEditor.setEditable(true);
        break;
    }
  }

  /**
   * Walks from the current layer through each lower layer, collecting Source-deployed layers
   * except app, plg and ext. The walk stops at the sentinel lower-layer name or when a lookup
   * returns null.
   */
  private String[] getSourceLayers() {
    List<String> sourceLayers = new ArrayList<String>();

    LayerDefinationManager instance =
        (LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class);
    LayerDefination layer = instance.getCurrentLayer();

    while (layer != null) {

      if (layer.getDeploymentMode() == LayerDeploymentMode.Source
          && !"app".equals(layer.getLayerName()) && !"plg".equals(layer.getLayerName())
          && !"ext".equals(layer.getLayerName())) {
        sourceLayers.add(layer.getLayerName());
      }

      if ("Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer())) {
        break;
      }
      layer = instance.getLayer(layer.getLowerLayer());
    }

    // No source layers gives an empty array, which leaves the combo with no items.
    if (sourceLayers.isEmpty()) {
      return new String[0];
    }
    return sourceLayers.toArray(new String[sourceLayers.size()]);
  }
}
