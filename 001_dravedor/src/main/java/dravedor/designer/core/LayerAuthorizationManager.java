package dravedor.designer.core;

/**
 * 层的权限管理
 * @feature 分层
 */
public interface LayerAuthorizationManager {

	/**
	 * 给定层是否可编辑
	 * @param layer 层名称
	 * @return
	 */
	public boolean canEdit(String layer);
}
