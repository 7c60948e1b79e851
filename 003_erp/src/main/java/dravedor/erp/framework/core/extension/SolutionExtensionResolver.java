/*
 * Defines how extension definitions are read from a root directory or a single entry, and what
 * qualifies as an extension.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface SolutionExtensionResolver {
	List<SolutionExtensionDefinition> resolveSolutionExtensions(String solutionExtensionsPath) throws IOException;

	SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionPath) throws IOException;

	boolean isExtensionDir(File file);

	boolean isExtensionFile(File file);

}
