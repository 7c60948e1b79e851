/*
 * Computes a layer's level by walking the chain downward from the current layer and counting
 * positions from the bottom.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * 按层定义管理器中的层链计算层级别，规则与gdt.layer.upgrade.node.GOTModel.getLayerLevel相同：
 * 层链自当前层（下标0）向下排列，级别为层数减去下标，如sys、obj、iny、ent、app中sys为1、app为5
 * @feature 分层
 */
public class LayerLevelManagerImpl implements LayerLevelManager {

	@Override
	public int getLayerLevel(String layer) {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// 自当前层沿下层逐层收集层链
		List<String> layers = new ArrayList<String>();
		LayerDefination layerDefination = layerDefinationManager.getCurrentLayer();
		// The walk stops at the layer whose lower layer equals the NO_MORE_LAYER marker.
		while (true) {
			layers.add(layerDefination.getLayerName());
			if (LayerConstants.NO_MORE_LAYER.equals(layerDefination.getLowerLayer()))
				break;
			layerDefination = layerDefinationManager.getLayer(layerDefination.getLowerLayer());
		}
		int index = layers.indexOf(layer);
		// A name not on the chain throws instead of returning a level.
		if (index < 0) {
			throw new IllegalArgumentException(String.format("获取层级信息错误，%s层在层链中不存在", layer));
		}
		// For a chain collected as app, ent, iny, obj, sys, sys at index 4 gives 5 - 4 = 1 and app
		// at index 0 gives 5.
		return layers.size() - index;
	}
}
