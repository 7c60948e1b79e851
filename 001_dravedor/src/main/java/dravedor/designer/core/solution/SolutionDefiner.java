package dravedor.designer.core.solution;

import dravedor.erp.framework.core.solution.SolutionDefinition;

/**
 * Writes the definition file of one solution into the given directory.
 */
public interface SolutionDefiner {
	
	public void defineSolution(String solutionDir,SolutionDefinition solution);

}
