package dravedor.erp.framework.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * 层解析器，解析层目录（源码部署）或层包（层包部署）中的层定义文件。
 */
public interface LayerResolver
{
	/**
	 * 解析层根目录下的各层，按层链排列：当前层（最上层）在最前，根层在最后
	 * 
	 * @param layersRoot 层根目录
	 * @return 层链中的各层定义
	 */
	List<LayerDefination> resolveLayers(String layersRoot) throws IOException;

	/**
	 * 解析一个层目录或层包
	 * 
	 * @param layerPath 层目录或层包（.lyr）
	 * @return 层定义
	 */
	LayerDefination resolveLayer(String layerPath) throws IOException;

	/**
	 * 在当前层之上创建方案层（app）目录及其层定义文件
	 * 
	 * @return 方案层目录
	 */
	Path makeSolutionLayerDir();

	/**
	 * 在当前层之上创建方案插件层（plg）目录及其层定义文件
	 * 
	 * @return 方案插件层目录
	 */
	Path makeSolutionPluginLayerDir();

	/**
	 * 在当前层之上创建方案扩展层（ext）目录及其层定义文件
	 * 
	 * @return 方案扩展层目录
	 */
	Path makeExntensionLayerDir();
}
