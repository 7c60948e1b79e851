package dravedor.erp.gotmodel.gotnode.dynamic.menu;

/**
 * 菜单节点类型
 */
public enum MenuNodeType {
    /**
     * 独立菜单项
     */
    MenuRefMenuItem,

    /**
     * 父级菜单项
     */
    MenuSub
}
