/*
 * Contract for the set of resolved solution definitions. It offers bulk resolution and single-path
 * resolution, lookup by name or by deployment mode, existence checks, and removal by name.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.util.List;

/**
 * 方案定义管理器，管理系统中已解析的方案定义
 */
public interface SolutionDefinitionManager {

	List<SolutionDefinition> getSolutions();

	List<SolutionDefinition> getSolutions(SolutionDeploymentMode mode);

	SolutionDefinition resolveSolution(File solutionPath);

	SolutionDefinition removeSolution(String solutionName);

	boolean solutionExists(String solutionName);

	SolutionDefinition getSolution(String solutionName);

	boolean haveSolutions();

	void resolveSolutions();
}
