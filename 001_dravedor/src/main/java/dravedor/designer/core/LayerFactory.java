package dravedor.designer.core;

/**
 * 层工厂，负责创建新层，回收已有层
 * @feature 分层
 */
public interface LayerFactory {

	/**
	 * 创建新层
	 * @param layerName
	 * @param enableSpec
	 */
	public void createLayer(String layerName,boolean enableSpec);
	
	/**
	 * 回收给定层，形成新的模块目录
	 * @param layerName
	 * @return 回收的模块目录
	 */
	public Object recycleLayer(String layerName);
}
