/*
 * Contract for writing a named plugin's compiled output into a given binary directory.
 */
package dravedor.designer.core.plugin;

import java.io.File;

/**
 * 方案插件源码打包器，把方案插件的编译输出打包到插件包的binary目录
 */
public interface SolutionPluginSourcePacker {

	public void packSolutionPluginSource(String solutionPluginName, File targetPath);
}
