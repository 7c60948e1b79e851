package dravedor.erp.framework.core.extension;

import java.io.File;

/**
 * 方案扩展部署器
 */
public interface SolutionExtensionDeployer {
	/**
	 * 部署所有方案扩展
	 * @param targetDir 部署目标文件夹
	 */
	void deploySolutionExtensions(String targetDir);

	/**
	 * 部署指定方案扩展
	 * @param solutionDefinition 方案扩展文件
	 */
	void deploySolutionExtension(File solutionDefinition);
}
