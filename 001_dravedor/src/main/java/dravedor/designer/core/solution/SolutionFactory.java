/*
 * Declares creating a solution from its definition and recycling one by id.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.solution.SolutionDefinition;

public interface SolutionFactory {

	public void createSolution(SolutionDefinition solution);
	
	public void recycleSolution(String solutionId);
}
