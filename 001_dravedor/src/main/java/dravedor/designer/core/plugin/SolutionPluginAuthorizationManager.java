/*
 * Permission checks for solution plugins; creation is keyed by solution name, editing and
 * recycling by plugin name.
 */
package dravedor.designer.core.plugin;

/**
 * 方案插件的权限管理
 */
public interface SolutionPluginAuthorizationManager {

	/**
	 * 能否为给定方案创建方案插件
	 */
	public boolean canCreate(String solutionName);

	public boolean canEdit(String solutionPluginName);

	public boolean canRecycle(String solutionPluginName);
}
