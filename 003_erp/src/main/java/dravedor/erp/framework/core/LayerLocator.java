package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层的目录结构，按层名称定位。
 */
public interface LayerLocator
{
	//定位各层存放的根目录
	File getLayersRoot();

	//定位各层源码工程的根目录
	File getLayersSourceRoot();

	//定位某层的源码目录
	File getLayerSourceRootDir(String layerName);

	//定位某层元模型存放的目录
	File getLayerGOTDir(String layerName);
}
