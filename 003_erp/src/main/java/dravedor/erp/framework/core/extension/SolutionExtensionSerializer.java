/*
 * Declares packing a solution extension found at a given path.
 */
package dravedor.erp.framework.core.extension;

public interface SolutionExtensionSerializer {
	void packSolutionExtension( String solutionExtensionPath);
	
}
