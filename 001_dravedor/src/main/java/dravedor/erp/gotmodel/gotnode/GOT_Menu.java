/*
 * Models a menu as a tree. The menu holds an ordered list of nodes; each node is either a MenuSub
 * with its own child list or a MenuRefMenuItem that points by id at a GOT_MenuItem, which is
 * looked up through GOTManager. Nodes are inner classes bound to their enclosing menu, so any node
 * can reach the menu and, through it, find its parent by id. Lookups by id, by name and by
 * referenced menu item walk the tree depth-first in list order. The menu-level methods repeat the
 * MenuSub logic on the top list and hand each MenuSub subtree to its own copy.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GOT_Menu extends GOT_Entity {

	protected String label;		// 标题（菜单分组的标题）
	protected boolean visible;	// 是否可见
	protected String icon;		// 菜单分组的图标

	/**
	 * Top-level nodes in display order. Lookups scan them first to last, so with duplicate ids or
	 * names the earliest match in a depth-first walk wins.
	 */
	protected List<MenuNode> nodes = new ArrayList<>();

	/**
	 * Submenu node. Its own nodes list shadows the menu's, so this.nodes inside it always means
	 * the submenu's children.
	 */
	public class MenuSub extends MenuNode {

		protected List<MenuNode> nodes = new ArrayList<>();

		public List<MenuNode> getMenuNodes() {
			return Collections.unmodifiableList(nodes);
		}

		/**
		 * A node's own id is checked before its subtree, so a MenuSub can itself be returned by
		 * id.
		 */
		public MenuNode getMenuNode(String id) {
			for(MenuNode menuNode : this.nodes) {
				if(menuNode.getId().equals(id)) {
					return menuNode;
				} else if(menuNode instanceof MenuSub) {
					MenuNode node = ((MenuSub) menuNode).getMenuNode(id);
					if(node != null) {
						return node;
					}
				}
			}
			return null;
		}

		/**
		 * A MenuSub is never matched by name itself; it is only descended into, while leaf nodes
		 * are compared by name. For example, a submenu named X with no child named X yields null.
		 */
		public MenuNode getMenuNodeByName(String name) {
			for(MenuNode menuNode : this.nodes) {
				if(menuNode instanceof MenuSub) {
					MenuNode node = ((MenuSub) menuNode).getMenuNodeByName(name);
					if(node != null) {
						return node;
					}
				} else if(menuNode.getName().equals(name)) {
					return menuNode;
				}
			}
			return null;
		}

		/**
		 * Collects every MenuRefMenuItem whose referenced id equals menuItemId, from this level
		 * and all nested submenus. The result is a read-only list, empty if none match.
		 */
		public List<MenuRefMenuItem> getMenuRefMenuItems(String menuItemId) {
			List<MenuRefMenuItem> menuRefMenuItems = new ArrayList<>();
			for(MenuNode menuNode : this.nodes) {
				if(menuNode instanceof MenuRefMenuItem) {
					if(((MenuRefMenuItem) menuNode).menuItem_refid.equals(menuItemId)) {
						menuRefMenuItems.add((MenuRefMenuItem) menuNode);
					}
				} else if(menuNode instanceof MenuSub) {
					menuRefMenuItems.addAll(((MenuSub) menuNode).getMenuRefMenuItems(menuItemId));
				}
			}
			return Collections.unmodifiableList(menuRefMenuItems);
		}
	}

	public class MenuRefMenuItem extends MenuNode {

		protected String menuItem_refid; // 关联的MenuItem

		/**
		 * A blank label (null, empty or whitespace) falls back to the referenced menu item's
		 * label, which is looked up through GOTManager on each call.
		 */
		@Override
		public String getLabel() {
			if(StringUtils.isBlank(this.label)) {
				return this.getRefMenuItem().getLabel();
			} else {
				return this.label;
			}
		}

		public GOT_MenuItem getRefMenuItem() {
			return ObjectContainer.getInstance(GOTManager.class).getMenuItem(this.menuItem_refid);
		}
	}

	public abstract class MenuNode extends GOT_Inner {

		protected String label;		// 标题（菜单项的标题），如果是MenuRefMenuItem，可以留空使用，指向menuitem对应的具体menuitem的标题
		protected boolean visible;	// 是否可见
		protected String parentMenuNode;

		public boolean isVisible() {
			return this.visible;
		}

		void setVisible(boolean visible) {
			this.visible = visible;
		}

		/**
		 * Only a null label falls back to the node name. The MenuRefMenuItem override uses a blank
		 * check and a different fallback instead.
		 */
		public String getLabel() {
			if(this.label == null) {
				return this.name;
			} else {
				return this.label;
			}
		}

		void setLabel(String label) {
			this.label = label;
		}

		public GOT_Menu getMenu() {
			return GOT_Menu.this;
		}

		/**
		 * parentMenuNode holds an id, which is resolved by searching the whole menu from the top
		 * on each call. The result is null when no node carries that id.
		 */
		public MenuNode getParentMenuNode() {
			return GOT_Menu.this.getMenuNode(this.parentMenuNode);
		}
	}

	public List<MenuNode> getMenuNodes() {
		return Collections.unmodifiableList(nodes);
	}

	public MenuNode getMenuNode(String id) {
		for(MenuNode menuNode : this.nodes) {
			if(menuNode.getId().equals(id)) {
				return menuNode;
			} else if(menuNode instanceof MenuSub) {
				MenuNode node = ((MenuSub) menuNode).getMenuNode(id);
				if(node != null) {
					return node;
				}
			}
		}

		return null;
	}

	public MenuNode getMenuNodeByName(String name) {
		for(MenuNode menuNode : this.nodes) {
			if(menuNode instanceof MenuSub) {
				MenuNode node = ((MenuSub) menuNode).getMenuNodeByName(name);
				if(node != null) {
					return node;
				}
			} else if(menuNode.getName().equals(name)) {
				return menuNode;
			}
		}

		return null;
	}

	/**
	 * Unlike node labels, the menu's own label has no fallback and may be null.
	 */
	@Override
	public String getLabel() {
		return label;
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Menu;
	}

	public List<MenuRefMenuItem> getMenuRefMenuItems(String menuItemId) {
		List<MenuRefMenuItem> menuRefMenuItems = new ArrayList<>();
		for(MenuNode menuNode : nodes) {
			if(menuNode instanceof MenuRefMenuItem) {
				if(((MenuRefMenuItem) menuNode).menuItem_refid.equals(menuItemId)) {
					menuRefMenuItems.add((MenuRefMenuItem) menuNode);
				}
			} else if(menuNode instanceof MenuSub) {
				menuRefMenuItems.addAll(((MenuSub) menuNode).getMenuRefMenuItems(menuItemId));
			}
		}
		return Collections.unmodifiableList(menuRefMenuItems);
	}
}
