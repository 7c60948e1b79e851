/*
 * Contract for writing a named solution's compiled output into a given binary directory.
 */
package dravedor.designer.core.solution;

import java.io.File;

/**
 * 方案源码打包器，把方案的编译输出打包到方案包的binary目录
 */
public interface SolutionSourcePacker {

	public void packSolutionSource(String solutionName, File targetPath);
}
