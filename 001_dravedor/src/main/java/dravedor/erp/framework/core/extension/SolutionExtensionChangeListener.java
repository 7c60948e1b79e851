package dravedor.erp.framework.core.extension;

import java.io.File;

/**
 * 方案扩展包改变监听器
 */
public interface SolutionExtensionChangeListener {
	/**
	 * 方案扩展包创建事件
	 * @param solutionExtensionPackage 方案扩展包
	 */
	void onSolutionExtensionPackageCreate(File solutionExtensionPackage);
}
