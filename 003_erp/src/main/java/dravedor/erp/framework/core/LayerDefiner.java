package dravedor.erp.framework.core;

/**
 * 层定义器，生成层目录中的层定义文件（Layer.xml）。
 */
public interface LayerDefiner
{
	/**
	 * 生成层定义文件
	 * 
	 * @param layerDir 层目录
	 * @param layer 层名称
	 * @param lowerLayer 本层的下层
	 * @param enableSpec 是否启用规格扩展
	 */
	void defineLayer(String layerDir, String layer, String lowerLayer, boolean enableSpec);

	/**
	 * 生成带版本号的层定义文件
	 * 
	 * @param layerDir 层目录
	 * @param layer 层名称
	 * @param layerVersion 本层版本号
	 * @param lowerLayer 本层的下层
	 * @param lowerLayerVersion 下层版本号
	 * @param enableSpec 是否启用规格扩展
	 */
	void defineLayer(String layerDir, String layer, String layerVersion, String lowerLayer,
			String lowerLayerVersion, boolean enableSpec);
}
