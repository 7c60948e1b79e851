/*
 * Startup step that has the layer definition manager resolve the whole layer chain and logs which
 * layer ended up current.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

/**
 * 设计器的解析器：解析层链，层链中有方案层、方案插件层、扩展层时随之解析方案、方案插件及扩展
 */
public class Resolver {

	private static Logger log = Logger.getLogger(Resolver.class);

	public static void load() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		layerDefinationManager.resolveLayers();
		// The current layer is read after resolution, so the log names the top of the freshly
		// resolved chain.
		log.info(String.format("层链解析完成，当前层为%s", layerDefinationManager.getCurrentLayer().getLayerName()));
	}
}
