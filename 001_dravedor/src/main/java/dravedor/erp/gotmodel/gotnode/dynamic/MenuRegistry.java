package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuNodeDefinition;

/**
 * 菜单元素注册器
 *
 */
public interface MenuRegistry {

	/**
	 * 登记菜单结点定义
	 */
	public void register(MenuNodeDefinition rootNodeDefinition);
}
