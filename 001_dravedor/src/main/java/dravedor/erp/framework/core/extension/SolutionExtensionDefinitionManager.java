package dravedor.erp.framework.core.extension;

import java.io.File;
import java.util.List;

/**
 * 方案扩展定义管理器
 */
public interface SolutionExtensionDefinitionManager {
	/**
	 * 获取方案扩展集合
	 * @return 方案扩展集合
	 */
	List<SolutionExtensionDefinition> getSolutionExtensions();

	/**
	 * 获取指定部署模式方案扩展
	 * @param deploymentMode 部署模式
	 * @return 指定部署模式方案扩展
	 */
	List<SolutionExtensionDefinition> getSolutionExtensions(SolutionExtensionDeploymentMode deploymentMode);

	/**
	 * 解析方案扩展定义
	 */
	void resolveSolutionExtensions();

	/**
	 * 解析指定的方案扩展
	 * @param appIndex 方案扩展文件
	 * @return 方案扩展定义
	 */
	SolutionExtensionDefinition resolveSolutionExtension(File appIndex);

	/**
	 * 删除指定的方案扩展
	 * @param solutionName 方案名称
	 * @return 方案扩展定义
	 */
	SolutionExtensionDefinition removeSolutionExtension(String solutionName);

	/**
	 * 方案扩展定义是否存在
	 * @param solutionName 方案名称
	 * @return 方案扩展定义是否存在
	 */
	boolean solutionExtensionExists(String solutionName);

	/**
	 * 获取指定方案扩展
	 * @param solutionName 方案名称
	 * @return 方案扩展
	 */
	SolutionExtensionDefinition getSolutionExtension(String solutionName);

	/**
	 * 是否存在方案扩展
	 * @return 是否存在方案扩展
	 */
	boolean haveSolutionExtensions();
}
