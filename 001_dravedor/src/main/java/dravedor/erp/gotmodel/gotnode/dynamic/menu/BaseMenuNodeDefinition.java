/*
 * Common base for menu node definitions injected into a menu. The constructor seeds each node with
 * a Label property set to null and a Visible property set to "true". The MenuNodeDefinition
 * interface reads back the menu id, label, solution name and replacement target. The setters are
 * package-private, so only builders in this package fill in solution, location and replacement.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.gotmodel.gotnode.dynamic.InnerNodeDefinitionImpl;

/**
 * 菜单节点定义基类
 *
 */
abstract class BaseMenuNodeDefinition extends InnerNodeDefinitionImpl implements MenuNodeDefinition {
    private String solutionName;
    private String replaceTo;

    public BaseMenuNodeDefinition(String menuId, String innerId, String name) {
        super(menuId, innerId, name);
        addProperty("Label", null);
        addProperty("Visible", "true");
    }

    @Override
    public String getMenuId() {
        return getEntityId();
    }

    @Override
    public String getLabel() {
        return getProperty("Label").getValue();
    }

    @Override
    public String getSolutionName() {
        return solutionName;
    }

    void setSolutionName(String solutionName) {
        this.solutionName = solutionName;
    }

    void setParentMenuNodeId(String menuNodeId) {
        setParentId(menuNodeId);
    }

    void setPrevSiblingMenuNodeId(String menuNodeId) {
        setPrevSiblingId(menuNodeId);
    }

    @Override
    public String getReplaceTo() {
        return replaceTo;
    }

    void setReplaceTo(String menuRefMenuItemId) {
        this.replaceTo = menuRefMenuItemId;
    }
}
