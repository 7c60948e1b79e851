/*
 * Counters for form loads, keyed by a kind string and by form, menu item, user or user-group
 * combinations.
 */
package dravedor.erp.gotmodel.services;

/**
 * Form加载的计数服务，可选：没有登记时不计数
 */
public interface FormLoadService
{
	public void addCountByFormId(String kind, String formId);

	public void addCountByFormIdMenuItemIdUserId(String kind, String formId, String menuItemId, String userId);

	public void addCountByMenuItemIdUserGroupId(String kind, String menuItemId, String userGroupId);
}
