/*
 * Creates and recycles the extension of a solution, keyed by the solution name.
 */
package dravedor.designer.core.extension;

/**
 * 方案扩展工厂，负责为方案创建扩展，回收已有扩展
 */
public interface SolutionExtensionFactory {

	public void createSolutionExtension(String solutionName);

	public void recycleSolutionExtension(String solutionName);
}
