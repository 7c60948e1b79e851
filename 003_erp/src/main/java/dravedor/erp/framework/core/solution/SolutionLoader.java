/*
 * Contract for loading, unloading and reloading a solution's model by name.
 */
package dravedor.erp.framework.core.solution;

public interface SolutionLoader {
	Solution loadSolution(String solutionName);

	void unloadSolution(String solutionName);

	void reloadSolutionModel(String solutionName);
}
