/*
 * Menu node definition of type MenuRefMenuItem that adds an empty MenuItem property, which its
 * builder fills with the linked item.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

/**
 * 菜单项定义类。
 */
public class MenuRefMenuItemDefinition extends BaseMenuNodeDefinition {
    public MenuRefMenuItemDefinition(String menuId, String innerId, String name) {
        super(menuId, innerId, name);
        addProperty("MenuItem", null);
    }

    @Override
    public MenuNodeType getMenuNodeType() {
        return MenuNodeType.MenuRefMenuItem;
    }
}
