/*
 * Reads solution definitions from a solutions path or from one folder, and tells whether a folder
 * or file is a solution.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface SolutionResolver {

    List<SolutionDefinition> resolveSolutions(String solutionsPath) throws IOException;

    SolutionDefinition resolveSolution(File solutionDir) throws IOException;

    boolean isSolutionDir(File dir);

    boolean isSolutionFile(File file);
}
