/*
 * Contract for writing a solution extension's Java part into a directory.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;

public interface SolutionExtensionSourcePacker {
	void packSolutionExtensionSource(String solutionName, File targetPath);
}
