/*
 * Groups menu node definitions by menu id and keeps each menu's nodes in registration order;
 * several definitions may share one id, and all of them are kept. A lookup returns a frozen copy,
 * so a list obtained earlier does not grow when more nodes are registered later.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuNodeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 菜单元素注册器：按MenuId保存登记的菜单结点定义，保持登记顺序
 *
 */
public class MenuRegistryImpl implements MenuRegistry {

	private final Map<String, List<MenuNodeDefinition>> menuNodes = new ConcurrentHashMap<>();

	@Override
	public void register(MenuNodeDefinition rootNodeDefinition) {
		menuNodes.computeIfAbsent(rootNodeDefinition.getMenuId(), menuId -> new CopyOnWriteArrayList<>())
				.add(rootNodeDefinition);
	}

	/**
	 * 根据MenuId获取登记的菜单结点定义，未登记过的MenuId返回空列表
	 */
	public List<MenuNodeDefinition> getMenuNodes(String menuId) {
		// A null menuId throws NullPointerException from ConcurrentHashMap.get.
		List<MenuNodeDefinition> definitions = menuNodes.get(menuId);
		if (definitions == null)
			return Collections.emptyList();
		return Collections.unmodifiableList(new ArrayList<>(definitions));
	}

}
