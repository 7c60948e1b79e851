/*
 * Builds a GOT_Menu tree from a Menu element. parser reads the menu's own properties and then each
 * direct MenuSub or MenuRefMenuItem child. createMenuSub recurses into nested children, and
 * createMenuRefMenuItem builds leaves. MenuSub nodes are created as inner instances of the
 * top-level GOT_Menu passed down, and each node records the id of the element it sits under unless
 * that parent is the Menu root.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.List;
import java.util.Objects;

import org.dom4j.Element;

public class Dom4jMenuParser extends Dom4jParserBase<GOT_Menu> {
    public Dom4jMenuParser() {
    }

    @Override
    public boolean supports(Element element) {
        return element != null && "Menu".equals(element.getName());
    }

    @Override
    public GOT_Menu parser(Element element) {
        GOT_Menu menu = super.parser(element);
        menu.label = getLabelProperty(element);
        menu.icon = getPropertyValue(element, "Icon");
        menu.visible = getPropertyBooleanValue(element, "Visible");

        // 子级节点
        List $menuNodes = element.selectNodes("./MenuSub | ./MenuRefMenuItem"); // List<Element>
        for (Element $menuNodeElement : (List<Element>) $menuNodes) {
            GOT_Menu.MenuNode menuNode;
            if ("MenuSub".equals($menuNodeElement.getName())) {
                menuNode = createMenuSub(menu, $menuNodeElement);
            } else if ("MenuRefMenuItem".equals($menuNodeElement.getName())) {
                menuNode = createMenuRefMenuItem(menu, $menuNodeElement);
            } else {
                throw new ERPException(String.format("%s类型菜单子节点无法解析", $menuNodeElement.getName()));
            }
            // 添加子级节点
            menu.nodes.add(menuNode);
        }
        return menu;
    }

    /**
     * Checks its arguments, fills the node from its own element, then appends the parsed children
     * to this node's nodes list rather than the menu's.
     */
    GOT_Menu.MenuSub createMenuSub(GOT_Menu menu, Element menuSubElement) {
        Objects.requireNonNull(menu, "参数错误：Menu对象不允许为空");
        Objects.requireNonNull(menuSubElement, "参数错误：Element对象不允许为空");
        if (!"MenuSub".equals(menuSubElement.getName()))
            throw new ERPException(ERPExceptionType.ERROR, String.format("参数错误，Element类型仅支持MenuSub", menuSubElement.getName()));

        // 创建子级节点
        GOT_Menu.MenuSub $menuSub = menu.new MenuSub();
        $menuSub.id = getIdAttribute(menuSubElement);
        $menuSub.name = getNameAttribute(menuSubElement);
        $menuSub.visible = getPropertyBooleanValue(menuSubElement, "Visible");
        $menuSub.label = getPropertyValue(menuSubElement, "Label");

        // 父级节点
        if (!"Menu".equalsIgnoreCase(menuSubElement.getParent().getName()))
            $menuSub.parentMenuNode = menuSubElement.getParent().attributeValue("id");

        // 解析子级节点
        List $menuNodes = menuSubElement.selectNodes("./MenuSub | ./MenuRefMenuItem"); // List<Element>
        for (Element $menuNodeElement : (List<Element>) $menuNodes) {
            GOT_Menu.MenuNode menuNode;
            if ("MenuSub".equals($menuNodeElement.getName())) {
                // Nested subs receive the same top-level menu, so depth does not change the menu a
                // MenuSub is created under.
                menuNode = createMenuSub(menu, $menuNodeElement);
            } else if ("MenuRefMenuItem".equals($menuNodeElement.getName())) {
                menuNode = createMenuRefMenuItem($menuSub.getMenu(), $menuNodeElement);
            } else {
                throw new ERPException(String.format("%s类型菜单子节点无法解析", $menuNodeElement.getName()));
            }
            // 添加子级节点
            $menuSub.nodes.add(menuNode);
        }

        return $menuSub;
    }

    /**
     * Builds a leaf node, checking its arguments first; MenuItem is kept only as the referenced
     * entity id, and the parent id follows the same rule as in createMenuSub.
     */
    GOT_Menu.MenuRefMenuItem createMenuRefMenuItem(GOT_Menu menu, Element menuNodeElement) {
        Objects.requireNonNull(menu, "参数错误：Menu对象不允许为空");
        Objects.requireNonNull(menuNodeElement, "参数错误：Element对象不允许为空");
        if (!"MenuRefMenuItem".equals(menuNodeElement.getName()))
            throw new ERPException(ERPExceptionType.ERROR, String.format("参数错误，Element类型仅支持MenuRefMenuItem", menuNodeElement.getName()));

        // 创建引用菜单选项节点
        GOT_Menu.MenuRefMenuItem $menuRefMenuItem = menu.new MenuRefMenuItem();
        $menuRefMenuItem.id = getIdAttribute(menuNodeElement);
        $menuRefMenuItem.name = getNameAttribute(menuNodeElement);
        $menuRefMenuItem.visible = getPropertyBooleanValue(menuNodeElement, "Visible");
        $menuRefMenuItem.label = getPropertyValue(menuNodeElement, "Label");
        $menuRefMenuItem.menuItem_refid = getPropertyRefEntityId(menuNodeElement, "MenuItem");

        // 父级节点
        if (!"Menu".equalsIgnoreCase(menuNodeElement.getParent().getName()))
            $menuRefMenuItem.parentMenuNode = menuNodeElement.getParent().attributeValue("id");
        return $menuRefMenuItem;
    }
}
