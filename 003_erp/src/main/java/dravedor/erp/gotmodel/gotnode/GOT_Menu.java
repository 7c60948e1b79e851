/*
 * Menu entity whose nodes form a tree: MenuSub groups hold child nodes, and MenuRefMenuItem leaves
 * point to a menu item by id. getMenuNode searches that tree depth-first by node id.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

public class GOT_Menu extends GOT_Entity{
	/**标题*/
	protected String label;
	
	/**默认显示*/
	protected boolean visible;
	
	/**图标*/
	protected String icon;
	
	/**菜单节点*/
	protected List<MenuNode> nodes = new ArrayList<MenuNode>();

	/**通过标示符取菜单节点*/
	public MenuNode getMenuNode(String id) {
		// For a MenuSub, its descendants are searched before its own id is compared. With
		// duplicate ids, the first hit in that order is returned.
		for(MenuNode menuNode : this.nodes){
			if(menuNode instanceof MenuSub){
				MenuNode found = ((MenuSub) menuNode).getMenuNode(id);
				if(found != null)
					return found;
			}
			
			if(menuNode.getId().equals(id))
				return menuNode;
		}
		return null;
	}

	/**默认显示*/
	public boolean isVisible() {
		return visible;
	}
	
	/**菜单节点*/
	public abstract class MenuNode extends GOT_Inner{
		/**标题*/
		protected String label;
		
		/**是否显示*/
		protected boolean visible;
	}
	
	/**菜单分组*/
	public class MenuSub extends MenuNode{
		/**子节点*/
		protected List<MenuNode> nodes = new ArrayList<MenuNode>();

		/**所属菜单*/
		public GOT_Menu getMenu(){
			// Inner class instances are bound to the menu that created them, so this returns that
			// enclosing menu.
			return GOT_Menu.this;
		}
		
		/**通过标示符取菜单节点*/
		public MenuNode getMenuNode(String id){
			for(MenuNode menuNode : this.nodes){
				if(menuNode instanceof MenuSub){
					MenuNode found = ((MenuSub) menuNode).getMenuNode(id);
					if(found != null)
						return found;
				}
				
				if(menuNode.getId().equals(id))
					return menuNode;
			}
			return null;
		}
	}
	
	/**菜单MenuItem引用*/
	public class MenuRefMenuItem extends MenuNode{
		/**菜单项关联字段*/
		protected String menuItem_refid;

		/**菜单项关联*/
		public GOT_MenuItem getRefMenuItem(){
			// The menu item is looked up through GOTManager on every call, not stored.
			return ObjectContainer.getInstance(GOTManager.class).getMenuItem(this.menuItem_refid);
		}
	}
	
	/**
	 * 获取实体类型
	 */
	@Override
	public EntityType getEntityType(){
		return EntityType.Menu;
	}
}
