package dravedor.erp.framework.core.solution;

/**
 * 方案聚合器，将方案的模型聚合到方案层的模型目录
 */
public interface SolutionAggregator {
	/**
	 * 聚合指定方案
	 * @param solutionDefinition 方案定义
	 * @param targetDir 聚合目标路径
	 */
	void aggregateSolution(SolutionDefinition solutionDefinition, String targetDir);
}
