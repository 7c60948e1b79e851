/*
 * Holds the designer's current edit target (layer, solution, solution plugin and user) and changes
 * it only through four switch methods. Each switch validates against the container's layer,
 * solution, plugin and extension managers. It checks existence and Source deployment before
 * assigning any field, so a failed switch throws ERPException and keeps the previous target. The
 * app and ext layers cannot be chosen through switchEditLayer; they are set only by
 * switchEditSolution and switchEditExtension. The getters return whatever the last successful
 * switch stored.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;

import java.util.Objects;

/**
 * 动态设计器环境
 */
class DynamicDesignerContext implements DesignerContext, DesignerContextSwitcher {

    //当前上下文所处的编辑层
    private String editLayer;
    //当前上下文所处的编辑方案，如果编辑层是方案层，或者编辑扩展时，则返回相应的方案编辑
    private String edirSolution;
    //当前上下文正在编辑的方案插件，切换到方案插件层时设置
    private String editSolutionPlugin;
    //当前编辑用户
    private String editUserId;

    @Override
    public String getEditLayer() {
        return this.editLayer;
    }

    @Override
    public String getEditSolution() {
        // This is null after switchEditLayer, which clears it.
        return this.edirSolution;
    }

    @Override
    public String getEditSolutionPlugin() {
        // Only switchEditSolutionPlugin sets this field, and no other switch clears it. It
        // therefore keeps the last plugin name after a later switch to another layer.
        return this.editSolutionPlugin;
    }

    @Override
    public String getEditUserId() {
        return this.editUserId;
    }

    /**
     * Checks run in this order: null name, layer existence, Source deployment, then the app and
     * ext bans. Only after all of them pass are the fields written. A successful switch clears
     * edirSolution to null and records userId, which is not null-checked.
     */
    @Override
    public void switchEditLayer(String layerName, String userId) {
        Objects.requireNonNull(layerName, "编辑层不允许为空");
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        if (!definationManager.layerExists(layerName)) {
            throw new ERPException(String.format("层链中不存在%s层", layerName));
        }
        // getLayer is reached only after layerExists has succeeded, so it never runs for an
        // unknown name.
        if (definationManager.getLayer(layerName).getDeploymentMode() != LayerDeploymentMode.Source) {
            throw new ERPException(String.format("层链中中%s层不是源码形式部署，不允许设置为编辑层", layerName));
        }
        if ("app".equals(layerName)) {
            throw new ERPException("不允许主动切换到方案层，必须通过切换方案进行操作");
        }
        if ("ext".equals(layerName)) {
            throw new ERPException("不允许主动切换到扩展层，必须通过切换扩展进行操作");
        }
        this.editLayer = layerName;
        this.edirSolution = null;
        this.editUserId = userId;
    }

    /**
     * Requires the app layer to exist and the solution to exist in Source mode. If an ext layer is
     * present, a solution that has an extension is refused, so the app target cannot point at an
     * extended solution.
     */
    @Override
    public void switchEditSolution(String solutionName, String userId) {
        Objects.requireNonNull(solutionName, "编辑方案不允许为空");
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        //判断环境层中是否存在方案层
        if (!definationManager.layerExists("app")) {
            throw new ERPException("当前环境层链中不存在方案层");
        }
        //判断方案是否存在，且是源码形式部署的
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        if (!solutionDefinitionManager.solutionExists(solutionName)) {
            throw new ERPException(String.format("当前环境层链中不存在%s方案", solutionName));
        }
        if (solutionDefinitionManager.getSolution(solutionName).getDeploymentMode() != SolutionDeploymentMode.Source) {
            throw new ERPException(String.format("%s方案不是源码形式部署，不允许编辑", solutionName));
        }
        // With no ext layer, the whole extension check is skipped and the extension manager is not
        // fetched.
        if (definationManager.layerExists("ext")) {
            SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
            if (solutionExtensionDefinitionManager.solutionExtensionExists(solutionName)) {
                throw new ERPException(String.format("%s方案存在扩展，不允许编辑", solutionName));
            }
        }
        // editSolutionPlugin is left as it was.
        this.editLayer = "app";
        this.edirSolution = solutionName;
        this.editUserId = userId;
    }

    /**
     * Only the plugin's existence and Source deployment are validated. solutionName is stored as
     * given, without any check against the solution manager.
     */
    @Override
    public void switchEditSolutionPlugin(String solutionName, String solutionPluginName, String userId) {
        // The plugin is looked up by solutionPluginName, so that is the argument null-checked.
        Objects.requireNonNull(solutionPluginName, "编辑方案插件不允许为空");
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        //判断环境层中是否存在方案插件层
        if (!definationManager.layerExists("plg")) {
            throw new ERPException("当前环境层链中不存在方案插件层");
        }
        //判断方案插件是否存在，且是源码形式部署的
        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        if (!solutionPluginDefinitionManager.solutionPluginExists(solutionPluginName)) {
            throw new ERPException(String.format("当前环境层链中不存在%s方案插件", solutionPluginName));
        }
        // The definition is fetched once, after the existence check.
        SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);
        if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
            throw new ERPException(String.format("%s方案插件不是源码形式部署，不允许编辑", solutionPluginName));
        }
        this.editLayer = "plg";
        this.edirSolution = solutionName;
        this.editSolutionPlugin = solutionPluginName;
        this.editUserId = userId;
    }

    /**
     * The extension is looked up by solution name. It requires the ext layer and an extension
     * registered under solutionName in Source mode. On success the layer becomes ext and
     * edirSolution becomes that name.
     */
    @Override
    public void switchEditExtension(String solutionName, String userId) {
        Objects.requireNonNull(solutionName, "编辑扩展不允许为空");
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        //判断环境层中是否存在方案扩展层
        if (!definationManager.layerExists("ext")) {
            throw new ERPException("当前环境层链中不存在方案扩展层");
        }
        //判断方案扩展是否存在，且是源码形式部署的
        SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
        if (!solutionExtensionDefinitionManager.solutionExtensionExists(solutionName)) {
            throw new ERPException(String.format("当前环境层链中不存在%s方案扩展", solutionName));
        }
        SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionDefinitionManager.getSolutionExtension(solutionName);
        if (solutionExtensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
            throw new ERPException(String.format("%s方案不是源码形式部署，不允许编辑", solutionName));
        }
        this.editLayer = "ext";
        this.edirSolution = solutionName;
        this.editUserId = userId;
    }
}
