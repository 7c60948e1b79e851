/*
 * Models a menu as a tree. The menu holds a list of nodes: sub-menu nodes hold their own node
 * lists, and reference nodes name a menu item by id. Lookups walk this tree either by node id or
 * by the id of the referenced menu item.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GOT_Menu extends GOT_Entity {
	/**
	 * Non-static inner class, so each sub-menu is bound to the menu instance that created it, and
	 * getMenu returns that instance.
	 */
	public class MenuSub extends MenuNode {
		protected List<MenuNode> nodes = new ArrayList<MenuNode>();

		public MenuSub() {
			super();
		}

		public GOT_Menu getMenu() {
			return GOT_Menu.this;
		}

		/**
		 * Searches depth-first in list order and returns the first match. A nested sub-menu is
		 * searched recursively but is never matched on its own id; only non-sub-menu nodes are
		 * compared.
		 */
		public MenuNode getMenuNode(String id) {
			for (MenuNode node : nodes) {
				if (node instanceof MenuSub) {
					MenuNode found = ((MenuSub) node).getMenuNode(id);
					if (found != null) {
						return found;
					}
				} else if (node.getId().equals(id)) {
					return node;
				}
			}
			return null;
		}
	}

	public class MenuRefMenuItem extends MenuNode {
		protected String menuItem_refid;

		public MenuRefMenuItem() {
			super();
		}

		/**
		 * Resolves the item through the shared GOTManager on every call, keyed by menuItem_refid,
		 * rather than holding the item itself.
		 */
		public GOT_MenuItem getRefMenuItem() {
			return ObjectContainer.getInstance(GOTManager.class).getMenuItem(
					menuItem_refid);
		}
	}

	public abstract class MenuNode extends GOT_Inner {
		protected String label;
		protected boolean visible;
	}

	protected String label;
	protected boolean visible;
	protected String icon;
	protected List<MenuNode> nodes = new ArrayList<MenuNode>();

	/**
	 * Runs the same depth-first search as MenuSub.getMenuNode, starting from the menu's top-level
	 * nodes. Returns null when no leaf node has the id.
	 */
	public MenuNode getMenuNode(String id) {
		for (MenuNode node : nodes) {
			if (node instanceof MenuSub) {
				MenuNode found = ((MenuSub) node).getMenuNode(id);
				if (found != null) {
					return found;
				}
			} else if (node.getId().equals(id)) {
				return node;
			}
		}
		return null;
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Menu;
	}

	/**
	 * 由指定的MenuItem的Id找引用它的MenuNode
	 * 
	 * @param menuItemId
	 * @return List<MenuRefMenuItem> 由MenuNode table连接的MenuItem ( ref MenuItem )
	 */
	public List<MenuRefMenuItem> getMenuRefMenuItems(String menuItemId) {
		List<MenuRefMenuItem> menuRefMenuItems = new ArrayList<MenuRefMenuItem>();
		// Only the menu's direct nodes are checked; reference nodes inside sub-menus are not
		// visited. The result is read-only and is empty when nothing matches.
		for (MenuNode menuNode : nodes) {
			if (menuNode instanceof MenuRefMenuItem
					&& ((MenuRefMenuItem) menuNode).menuItem_refid
							.equals(menuItemId)) {
				menuRefMenuItems.add((MenuRefMenuItem) menuNode);
			}
		}
		return Collections.unmodifiableList(menuRefMenuItems);
	}
}
