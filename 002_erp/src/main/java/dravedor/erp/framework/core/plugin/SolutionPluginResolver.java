package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Turns plugin directories and .plugin packages on disk into SolutionPluginDefinition objects.
 */
public interface SolutionPluginResolver {

	List<SolutionPluginDefinition> resolveSolutionPlugins(String solutionPluginsPath) throws IOException;

	SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginPath) throws IOException;

	boolean isSolutionPluginDir(File dir);

	boolean isSolutionPluginFile(File file);
}
