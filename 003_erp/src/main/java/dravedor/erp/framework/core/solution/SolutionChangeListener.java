package dravedor.erp.framework.core.solution;

import java.io.File;

/**
 * 方案包改变监听器
 */
public interface SolutionChangeListener {
	/**
	 * 方案包创建事件
	 * @param solutionPackage 方案包
	 */
	void onSolutionPackageCreate(File solutionPackage);
}
