/*
 * Follows lower-layer links from the current layer down to the root, building a list with the
 * bottom layer first. It then copies each existing model directory into the target in that order.
 * A later copy therefore overwrites files of the same name from an earlier one.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 自根层向上依次把各层的模型目录（got及resource）复制到目标目录，上层的同名文件覆盖下层的。
 */
public class LayerAggregatorImpl implements LayerAggregator
{
	private static Logger log = Logger.getLogger(LayerAggregatorImpl.class);

	@Override
	public void aggregateLayers(String targetDir)
	{
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// 自当前层向下收集层链，再从根层开始聚合
		List<LayerDefination> layers = new ArrayList<LayerDefination>();
		LayerDefination layer = layerDefinationManager.getCurrentLayer();
		// Ends only at a layer whose lower layer equals the no-more-layer marker, so the chain
		// must end at such a layer.
		while (true)
		{
			// Inserting at index 0 reverses the walk: a current layer C over B over root A gives
			// A, B, C.
			layers.add(0, layer);
			if (LayerConstants.NO_MORE_LAYER.equals(layer.getLowerLayer()))
				break;
			layer = layerDefinationManager.getLayer(layer.getLowerLayer());
		}

		for (LayerDefination layerDefination : layers)
		{
			File layerModelDir = new File(layerDefination.getLayerModelDir());
			// Layers without a model directory are skipped without any log entry.
			if (!layerModelDir.isDirectory())
				continue;
			log.info(String.format("聚合%s层的模型%s", layerDefination.getLayerName(), layerModelDir.getAbsolutePath()));
			try
			{
				FileUtils.copyDirectory(layerModelDir, new File(targetDir), true);
			}
			catch (IOException e)
			{
				// A failed copy stops aggregation, and files already copied from earlier layers
				// stay in the target.
				throw new ERPException(String.format("聚合%s层的模型出现错误", layerDefination.getLayerName()), e);
			}
		}
	}
}
