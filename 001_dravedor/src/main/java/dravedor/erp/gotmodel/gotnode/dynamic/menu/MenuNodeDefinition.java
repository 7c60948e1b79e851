/*
 * Read view of an injected menu node: target menu, node type, label, owning solution and replaced
 * node id.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.gotmodel.gotnode.dynamic.InnerNodeDefinition;

/**
 * 菜单节点定义接口
 */
public interface MenuNodeDefinition extends InnerNodeDefinition {

    String getMenuId();

    MenuNodeType getMenuNodeType();

    String getLabel();

    String getSolutionName();

    String getReplaceTo();
}
