/*
 * Contract for packing a named solution into a package file under a target directory.
 */
package dravedor.designer.core.solution;

import java.io.File;

/**
 * 方案序列化器，把源码形式部署的方案打包为&lt;方案名称&gt;.app
 */
public interface SolutionSerializer {

	public void packSolution(String solutionName, File targetPath);
}
