/*
 * Parent menu node definition of type MenuSub, with an extra Icon property that starts as null and
 * a list of child definitions.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 表示父级菜单项类型
 */
public class MenuSubDefinition extends BaseMenuNodeDefinition {
    private List<MenuNodeDefinition> childMenuNodeDefinitions = new ArrayList<>();

    public MenuSubDefinition(String menuId, String innerId, String name) {
        super(menuId, innerId, name);

        //父级菜单项添加Icon属性
        addProperty("Icon", null);
    }

    @Override
    public MenuNodeType getMenuNodeType() {
        return MenuNodeType.MenuSub;
    }

    /**
     * Returns a read-only view, so callers cannot add children through it.
     */
    public List<? extends MenuNodeDefinition> getChildMenuNodeDefinitions() {
        return Collections.unmodifiableList(childMenuNodeDefinitions);
    }
}
