/*
 * Builds a menu node that points at a menu item entity. The constructor runs the shared checks,
 * then requires the menu item class at once through setMenuItem.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * 单独菜单项定义构造器
 */
public class MenuRefMenuItemDefinitionBulider extends MenuNodeDefinitionBuilder<MenuRefMenuItemDefinition, MenuRefMenuItemDefinitionBulider> {
    public MenuRefMenuItemDefinitionBulider(String menuId, String menuNodeName, Class<?> menuItemClass) {
        super(menuId, menuNodeName);
        setMenuItem(menuItemClass);
    }

    /**
     * 指定关联的菜单项
     *
     * @param menuItemClass 菜单项类
     * @return 菜单项定义构造器
     */
    public MenuRefMenuItemDefinitionBulider setMenuItem(Class<?> menuItemClass) {
        // Resolves the class to an entity id and the id to a menu item, throwing ERPException when
        // the id is blank or no such item exists. The MenuItem property then shows the item's name
        // and refers to its entity id.
        Objects.requireNonNull(menuItemClass, "menuItemClass不允许为空");
        String menuItemId = GOTHelper.getEntityId(menuItemClass);
        if (StringUtils.isBlank(menuItemId))
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的MenuItem类：%s", menuItemClass.getName()));

        GOT_MenuItem menuItem = ObjectContainer.getInstance(GOTManager.class).getMenuItem(menuItemId);
        if (menuItem == null)
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的MenuItem编号：%s", menuItemId));

        setProperty("MenuItem", menuItem.getName());
        this.menuNodeDefinition.getProperty("MenuItem").setRefEntitytId(menuItemId);
        return this;
    }
}
