package dravedor.erp.framework.core;

import dravedor.erp.framework.core.dependencies.Dependency;

import java.io.File;
import java.util.List;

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

	/**
	 * 打包时以新版本号及依赖重新生成层定义文件
	 * 
	 * @param layer 层名称
	 * @param nameSpace 层名称空间
	 * @param label 层标签
	 * @param layerVersion 本层版本号
	 * @param lowerLayer 本层的下层
	 * @param dependencies 本层的依赖
	 * @param layerDir 层目录
	 */
	void defineLayer(String layer, String nameSpace, String label, String layerVersion, String lowerLayer,
			List<Dependency> dependencies, File layerDir);
}
