package dravedor.erp.framework.core;

/**
 * 层聚合器
 */
public interface LayerAggregator
{
	/**
	 * 聚合层链中各层的模型
	 * 
	 * @param targetDir 聚合目标路径
	 */
	void aggregateLayers(String targetDir);
}
