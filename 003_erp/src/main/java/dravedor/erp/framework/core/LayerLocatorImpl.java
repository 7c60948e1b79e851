/*
 * Builds layer paths from the registered DravedorEnvironment: its base directory for deployed
 * layers and its Dravedor directory for layer source projects. The environment is looked up in
 * ObjectContainer on every call, so it must be registered before any method here runs.
 */
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层存放在&lt;WEB-INF&gt;/layers/&lt;层名称&gt;下，层的源码工程在Project/Server/LayerProject/layer_&lt;层名称&gt;下。
 */
public class LayerLocatorImpl implements LayerLocator
{
	public LayerLocatorImpl()
	{
	}

	@Override
	public File getLayersRoot()
	{
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "layers");
	}

	@Override
	public File getLayersSourceRoot()
	{
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				"/Project/Server/LayerProject");
	}

	@Override
	public File getLayerSourceRootDir(String layerName)
	{
		// 例如：sys层为LayerProject/layer_sys
		return new File(this.getLayersSourceRoot(), String.format("layer_%s", layerName));
	}

	@Override
	public File getLayerGOTDir(String layerName)
	{
		// 例如：sys层为layers/sys/model/got
		return new File(this.getLayersRoot(), String.format("%s/%s/got", layerName,
				LayerConstants.LAYER_MODEL_DIR_NAME));
	}
}
