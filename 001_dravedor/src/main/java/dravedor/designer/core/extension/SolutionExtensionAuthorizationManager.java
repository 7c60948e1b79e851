/*
 * Permission checks for creating, editing and recycling the extension of a solution, keyed by that
 * solution's name.
 */
package dravedor.designer.core.extension;

/**
 * 方案扩展的权限管理，扩展以所扩展方案的名称标识
 */
public interface SolutionExtensionAuthorizationManager {

	public boolean canCreate(String solutionName);

	public boolean canEdit(String solutionName);

	public boolean canRecycle(String solutionName);
}
