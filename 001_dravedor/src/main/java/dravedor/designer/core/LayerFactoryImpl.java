/*
 * Creates a new source-deployed layer on top of the current one, and recycles the current layer by
 * moving it out of the layer tree. Both operations check against the layer definition manager
 * first, then change the file system, then ask the manager to resolve again. createLayer builds
 * the folders and Ids.xml itself, leaves the layer definition file to LayerDefiner, and deletes
 * the half-built directory if that step throws.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 层工厂：在当前层之上创建源码形式部署的新层，回收当前层
 * @feature 分层
 */
public class LayerFactoryImpl implements LayerFactory {

	private static Logger log = Logger.getLogger(LayerFactoryImpl.class);

	/**
	 * 新层以当前层为下层：创建层目录（model/got、model/resource、binary/classes、binary/lib）、
	 * 以新层层级为号段的got/Ids.xml、层定义文件及源码目录，再加入层定义管理器的层链
	 */
	@Override
	public void createLayer(String layerName, boolean enableSpec) {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		if (layerName == null || !layerName.matches(LayerConstants.LAYER_NAME_REGEX)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层名称%s不合法，层名称为三个小写字母", layerName));
		}
		// Names reserved for the solution, plugin and extension layers are refused, because those
		// layers are built through their own factories.
		if (LayerConstants.SOLUTION_LAYER.equals(layerName) || "plg".equals(layerName)
				|| LayerConstants.SOLUTION_EXTENSION_LAYER.equals(layerName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s层由方案、方案插件或扩展构建，不能直接创建", layerName));
		}
		if (layerDefinationManager.layerExists(layerName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层链中已经存在%s层", layerName));
		}
		LayerDefination currentLayer = layerDefinationManager.getCurrentLayer();
		// The new layer sits one level above the current one, and that level is the id segment
		// passed to createGOTDir: a current level of 0 gives segment 1 and Table ids from
		// 30100001.
		int layerLevel = layerDefinationManager.getLayerLevel(currentLayer.getLayerName()) + 1;
		if (layerLevel > LayerConstants.MAX_LAYER_LEVEL) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层链已达到最大层级%s，不能再创建新层", LayerConstants.MAX_LAYER_LEVEL));
		}
		LayerLocator layerLocator = ObjectContainer.getInstance(LayerLocator.class);
		File layerDir = new File(layerLocator.getLayersRoot(), layerName);
		// An existing directory is refused even when no layer of that name is in the chain, so
		// leftover folders are not reused.
		if (layerDir.exists()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层目录已经存在：%s", layerDir.getAbsolutePath()));
		}
		log.info(String.format("创建%s层，下层为%s", layerName, currentLayer.getLayerName()));
		try {
			File modelDir = new File(layerDir, LayerConstants.LAYER_MODEL_DIR_NAME);
			GOTIds.createGOTDir(new File(modelDir, "got"), layerLevel);
			new File(modelDir, "resource").mkdirs();
			new File(layerDir, LayerConstants.LAYER_BINARY_DIR_NAME + "/classes").mkdirs();
			new File(layerDir, LayerConstants.LAYER_BINARY_DIR_NAME + "/lib").mkdirs();
			ObjectContainer.getInstance(LayerDefiner.class).defineLayer(layerDir.getAbsolutePath(), layerName,
					currentLayer.getLayerName(), enableSpec);
		} catch (RuntimeException e) {
			// 层未定义成功时不留下半成品的层目录
			FileUtils.deleteQuietly(layerDir);
			// Only RuntimeExceptions are caught; the directory is removed and the same exception
			// propagates, so resolveLayer never sees a partial layer.
			throw e;
		}
		// The source root is made only after the definition succeeded, outside the cleanup, and
		// stays if resolveLayer later throws.
		layerLocator.getLayerSourceRootDir(layerName).mkdirs();
		// Only the new layer directory is resolved here, while recycleLayer re-resolves the whole
		// chain.
		layerDefinationManager.resolveLayer(layerDir.toPath());
	}

	/**
	 * 只能回收当前层（层链的最上层）：层目录及其源码目录移入BakProject/layer_&lt;层名称&gt;模块目录
	 * 下的layer、source目录，然后重新解析层链
	 */
	@Override
	public Object recycleLayer(String layerName) {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		if (!layerDefinationManager.layerExists(layerName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层链中不存在%s层", layerName));
		}
		// Only the top layer may be recycled, so every remaining layer still has its lower layer.
		if (!layerName.equals(layerDefinationManager.getCurrentLayer().getLayerName())) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s层不是当前层，只能回收当前层", layerName));
		}
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(layerName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s层不允许回收", layerName));
		}
		// The backup folder is fixed per name, e.g. layer tst goes to BakProject/layer_tst, and an
		// existing one blocks recycling that name again.
		File moduleDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				String.format("BakProject/layer_%s", layerName));
		if (moduleDir.exists()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("模块目录已经存在：%s", moduleDir.getAbsolutePath()));
		}
		File layerDir = new File(layerDefinationManager.getLayer(layerName).getLayerDir());
		File sourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceRootDir(layerName);
		log.info(String.format("回收%s层到模块目录%s", layerName, moduleDir.getAbsolutePath()));
		try {
			// Commons IO moveDirectory throws if the target already exists; the layer goes to
			// layer and, when present, the source tree goes to source.
			org.apache.commons.io.FileUtils.moveDirectory(layerDir, new File(moduleDir, "layer"));
			if (sourceDir.exists()) {
				org.apache.commons.io.FileUtils.moveDirectory(sourceDir, new File(moduleDir, "source"));
			}
		} catch (IOException e) {
			// On an IOException the chain is not re-resolved.
			throw new ERPException(String.format("回收%s层出现错误", layerName), e);
		}
		layerDefinationManager.resolveLayers();
		return moduleDir;
	}
}
