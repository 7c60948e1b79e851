/*
 * Extends Log_Form, so a behaviour record carries all form and session fields plus the menu item
 * id.
 */
package dravedor.erp.framework.logging.bean;

/**
 * 客户端操作日志：用户在窗体上的一次操作（Log.logClientBehavior、PlatformLog.logClientBehavior），对应日志数据库的表Log_ClientBehavior。
 */
public class Log_ClientBehavior extends Log_Form {

	private String menuItemId;

	public String getMenuItemId() {
		return menuItemId;
	}

	public void setMenuItemId(String menuItemId) {
		this.menuItemId = menuItemId;
	}
}
