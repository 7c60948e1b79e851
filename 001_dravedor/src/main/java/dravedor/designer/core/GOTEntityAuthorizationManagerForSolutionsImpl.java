/*
 * Decides view, edit and delete rights on GOT entities from the designer's current edit layer and
 * target. Viewing depends only on the entity being public, and deletion uses exactly the edit
 * rule. canEdit starts from the entity's non-final flag and replaces it with layer-specific checks
 * when the edit layer is app or ext. For plg it returns directly. It finally denies editing when
 * the edit layer's level is above 6 and the entity's creation layer level is 6 or below.
 */
package dravedor.designer.core;

import dravedor.designer.got.Entity;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;

/**
 * 面向方案开发场景定义GOT对象的权限策略<br>
 * 1、所有客户端可见的对象都可以查看<br>
 * 2、在方案层、方案插件层、扩展层中，只有本方案（插件）的源码对象可编辑；其他层中非最终对象可编辑<br>
 * 3、可删除的规则与可编辑相同<br>
 */
class GOTEntityAuthorizationManagerForSolutionsImpl implements GOTEntityAuthorizationManager {

    @Override
    public boolean canView(Entity entity) {
        return entity.isPublic();
    }

    @Override
    public boolean canEdit(Entity entity) {
        // This is the result for edit layers other than app, plg and ext: editable unless final.
        boolean flag = !entity.isFinal();
        String currentLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
        // In app, isFinal is ignored. Only entities created in app that belong to a
        // Source-deployed solution equal to the edit solution qualify. The || chain stops at the
        // first failure, so getSolution is called only for solution entities.
        if ("app".equals(currentLayer)) {
            if (!"app".equals(entity.getCreatedLayer())
                    || !entity.isSolutionEntity()
                    || ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(entity.getSolution()).getDeploymentMode() != SolutionDeploymentMode.Source
                    || !entity.getSolution().equals(ObjectContainer.getInstance(DesignerContext.class).getEditSolution())) {
                flag = false;
            } else {
                flag = true;
            }
        } else if ("plg".equals(currentLayer)) {
            SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
            // 方案插件层直接返回结果，不再判断层级权限
            if (!"plg".equals(entity.getCreatedLayer())
                    || !entity.isSolutionEntity()
                    || solutionPluginDefinitionManager.getSolutionPlugin(entity.getSolutionPlugin()).getDeploymentMode() != SolutionPluginDeploymentMode.Source
                    || !entity.getSolutionPlugin().equals(ObjectContainer.getInstance(DesignerContext.class).getEditSolutionPlugin())) {
                return false;
            }
            return true;
        } else if ("ext".equals(currentLayer)) {
            // && binds tighter than ||, so the first three terms together mean created outside
            // app, plg and ext. The extension looked up is the one keyed by the entity's solution.
            if (!"app".equals(entity.getCreatedLayer())
                    && !"plg".equals(entity.getCreatedLayer())
                    && !"ext".equals(entity.getCreatedLayer())
                    || !entity.isSolutionEntity()
                    || ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(entity.getSolution()).getDeploymentMode() != SolutionExtensionDeploymentMode.Source
                    || !entity.getSolution().equals(ObjectContainer.getInstance(DesignerContext.class).getEditSolution())) {
                flag = false;
            } else {
                flag = true;
            }
        }
        // 判断用户是否具有编辑对象的层级权限
        LayerLevelManager layerLevelManager = ObjectContainer.getInstance(LayerLevelManager.class);
        // Example: an edit layer at level 7 and an entity layer at level 6 give false, even if the
        // branch above set true. An edit layer at level 6 or lower leaves flag unchanged.
        if (layerLevelManager.getLayerLevel(currentLayer) > 6 && layerLevelManager.getLayerLevel(entity.getCreatedLayer()) <= 6) {
            flag = false;
        }
        return flag;
    }

    @Override
    public boolean canDelete(Entity entity) {
        return this.canEdit(entity);
    }

}
