/*
 * Permission checks, each keyed by solution name, for creating, editing and recycling a solution.
 */
package dravedor.designer.core.solution;

/**
 * 方案的权限管理
 */
public interface SolutionAuthorizationManager {

	public boolean canCreate(String solution);

	public boolean canEdit(String solution);

	public boolean canRecycle(String solution);
}
