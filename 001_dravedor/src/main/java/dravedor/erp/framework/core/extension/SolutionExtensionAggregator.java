package dravedor.erp.framework.core.extension;

/**
 * 方案扩展聚合器
 */
public interface SolutionExtensionAggregator {
	/**
	 * 聚合所有方案扩展
	 * @param targetDir 聚合目标路径
	 */
	void aggregateSolutionExtensions(String targetDir);

	/**
	 * 聚合指定方案扩展
	 * @param solutionExtensionDefinition 方案扩展定义
	 * @param targetDir 聚合目标路径
	 */
	void aggregateSolutionExtension(SolutionExtensionDefinition solutionExtensionDefinition, String targetDir);
}
