/*
 * Builder for parent MenuSub nodes that adds nothing to the shared validation and setters.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

/**
 * 父级菜单项定义构造器
 */
public class MenuSubDefinitionBuilder extends MenuNodeDefinitionBuilder<MenuSubDefinition, MenuSubDefinitionBuilder> {
    public MenuSubDefinitionBuilder(String menuId, String menuNodeName) {
        super(menuId, menuNodeName);
    }
}
