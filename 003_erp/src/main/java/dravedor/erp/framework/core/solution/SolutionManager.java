/*
 * Lifecycle operations for solutions, either for all at once or for one by name.
 */
package dravedor.erp.framework.core.solution;

public interface SolutionManager {

    void registerObjects();

    void initialize();

    void initializeSolution(String solutionName);

    void destroy();

    void destroySolution(String solutionName);

    Solution getSolution(String solutionName);

    void reloadSolution(String solutionName);
}
