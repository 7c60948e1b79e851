/*
 * Decides whether a layer may be edited as a layer. An unknown name throws. The reserved solution,
 * plugin and extension layers answer false, as do non-source deployments and layers missing their
 * definition file, GOT directory or source root. Only a layer that passes every check answers
 * true.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

/**
 * 基于源码的层权限管理：源码形式部署，且层定义文件、GOT目录及源码目录都存在的层可编辑。
 * 方案层、方案插件层及扩展层通过方案、方案插件及扩展编辑，不作为层编辑。
 * @feature 分层
 */
public class SourceBasedLayerAuthorizationManagerImpl implements LayerAuthorizationManager {

	@Override
	public boolean canEdit(String layer) {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		if (!layerDefinationManager.layerExists(layer)) {
			// A name absent from the chain is an error, not a false answer;
			// LayerFactoryImpl.recycleLayer checks existence before calling this.
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在名称为%s的层！", layer));
		}
		if (LayerConstants.SOLUTION_LAYER.equals(layer) || "plg".equals(layer)
				|| LayerConstants.SOLUTION_EXTENSION_LAYER.equals(layer)) {
			return false;
		}
		LayerDefination layerDefination = layerDefinationManager.getLayer(layer);
		if (layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) { // 部署方式异常
			return false;
		}
		// 层定义文件、GOT目录及源码目录都必须存在
		if (!new File(layerDefination.getLayerDir(), LayerConstants.LAYER_CONFIG_FILE).exists()) {
			return false;
		}
		LayerLocator layerLocator = ObjectContainer.getInstance(LayerLocator.class);
		// The GOT and source locations come from LayerLocator, while the definition file is looked
		// up under the layer directory recorded in the definition.
		if (!layerLocator.getLayerGOTDir(layer).exists()) {
			return false;
		}
		if (!layerLocator.getLayerSourceRootDir(layer).exists()) {
			return false;
		}
		return true;
	}
}
