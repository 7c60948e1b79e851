package dravedor.designer.core.solution;

import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.solution.SolutionDefinition;

import java.io.File;
import java.util.List;

/**
 * Writes the definition file of one solution into the given directory.
 */
public interface SolutionDefiner {
	
	public void defineSolution(String solutionDir,SolutionDefinition solution);

	/**
	 * Writes Application.xml with a label and the dependencies of the solution into solutionDir.
	 */
	public void defineSolution(String id, String name, String label, String version, List<Dependency> dependencies, File solutionDir);

}
