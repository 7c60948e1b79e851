/*
 * Builds a GOT_Menu tree from a Menu element. Direct MenuSub and MenuRefMenuItem children become
 * nodes of the menu, and parserMenuSub recurses into each MenuSub the same way, so the nesting
 * depth follows the XML. Every node, at any level, is created with the root GOT_Menu as its
 * enclosing instance.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;

import java.util.List;

import org.dom4j.Element;

/**
 * Menu解析器
 *
 *
 */
public class Dom4jMenuParser extends Dom4jParserBase<GOT_Menu> {
    @Override
    public boolean supports(Element element) {
        if (element != null && "Menu".equals(element.getName())) {
            return true;
        }
        return false;
    }

    @Override
    public GOT_Menu parser(Element element) {
        GOT_Menu menu = super.parser(element);

        //label
        menu.label = getLabelProperty(element);
        menu.icon = getPropertyValue(element, "Icon");
        // Visible is read through the boolean helper, unlike Icon, which is kept as raw text.
        menu.visible = getPropertyBooleanValue(element, "Visible");

        // The union XPath returns both child kinds merged in document order, so submenus and item
        // references keep their relative positions; other child elements are not selected.
        List<Element> menuNodes = element.selectNodes("./MenuSub | ./MenuRefMenuItem");
        for (Element menuNodeElement : menuNodes) {
            GOT_Menu.MenuNode menuNode;

            if ("MenuSub".equals(menuNodeElement.getName())) {
                GOT_Menu.MenuSub menuSub = menu.new MenuSub();
                parserMenuSub(menuSub, menuNodeElement);

                menuNode = menuSub;
            }
            else if ("MenuRefMenuItem".equals(menuNodeElement.getName())) {
                GOT_Menu.MenuRefMenuItem menuRefMenuItem = menu.new MenuRefMenuItem();
                menuRefMenuItem.menuItem_refid = getPropertyRefEntityId(menuNodeElement, "MenuItem");

                menuNode = menuRefMenuItem;
            } else {
                throw new ERPException(String.format("%s类型菜单子节点无法解析", menuNodeElement.getName()));
            }

            // id and name are set after the branch so that both node kinds share one assignment.
            menuNode.id = getIdAttribute(menuNodeElement);
            menuNode.name = getNameAttribute(menuNodeElement);

            menu.nodes.add(menuNode);
        }
        return menu;
    }

    /**
     * Fills an already created submenu with its child nodes, recursing for each nested MenuSub.
     */
    private void parserMenuSub(GOT_Menu.MenuSub menuSub, Element element) {
        List<Element> menuNodes = element.selectNodes("./MenuSub | ./MenuRefMenuItem");
        for (Element menuNodeElement : menuNodes) {
            GOT_Menu.MenuNode menuNode;

            if ("MenuSub".equals(menuNodeElement.getName())) {
                // menuSub.getMenu() supplies the owning GOT_Menu, so nested nodes are inner
                // instances of the root menu rather than of their parent submenu.
                GOT_Menu.MenuSub _menuSub = menuSub.getMenu().new MenuSub();
                // The child submenu is filled completely before it is added to its parent.
                parserMenuSub(_menuSub, menuNodeElement);

                menuNode = _menuSub;
            }
            else if ("MenuRefMenuItem".equals(menuNodeElement.getName())) {
                GOT_Menu.MenuRefMenuItem menuRefMenuItem = menuSub.getMenu().new MenuRefMenuItem();
                menuRefMenuItem.menuItem_refid = getPropertyRefEntityId(menuNodeElement, "MenuItem");

                menuNode = menuRefMenuItem;
            } else {
                throw new ERPException(String.format("%s类型菜单子节点无法解析", menuNodeElement.getName()));
            }

            menuNode.id = getIdAttribute(menuNodeElement);
            menuNode.name = getNameAttribute(menuNodeElement);

            // Nested nodes go into the submenu's own list; menu.nodes holds only the top level.
            menuSub.nodes.add(menuNode);
        }
    }
}
