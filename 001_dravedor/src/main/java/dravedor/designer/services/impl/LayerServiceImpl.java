/*
 * Designer layer service: lists the layer chain and the scopes the user may edit, creates and
 * recycles layers, switches the edit scope, and packs a source layer into a .lyr archive. Every
 * method looks up its collaborators in ObjectContainer, so the class keeps no state of its own.
 * Chain walks start at the current layer and follow getLowerLayer until NO_MORE_LAYER. Scope
 * switches send the solution, plg and extension layers to their own switcher methods and carry
 * over the current edit user.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.DesignerContext;
import dravedor.designer.core.DesignerContextSwitcher;
import dravedor.designer.core.LayerAuthorizationManager;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.core.solution.SolutionSourcePackerImpl;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 层服务：层的查询、创建、回收和打包，以及设计器编辑范围（层、方案、方案插件、扩展）的切换
 */
public class LayerServiceImpl implements LayerService {

	@Override
	public String getCurrentLayer() {
		return ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
	}

	/**
	 * 层链中的各层，自当前层（最上层）至根层
	 */
	@Override
	public List<String> getLayers() {
		List<String> layers = new ArrayList<String>();
		// Order is top layer first, root last, the reverse of the grouping used by GOTManagerImpl.
		for (LayerDefination layer : getLayerChain()) {
			layers.add(layer.getLayerName());
		}
		return layers;
	}

	@Override
	public void createLayer(String name, boolean switchCurrent) {
		// The layer is created with false as second argument; with switchCurrent set, the edit
		// layer then moves to it for the current edit user.
		ObjectContainer.getInstance(LayerFactory.class).createLayer(name, false);
		if (switchCurrent) {
			ObjectContainer.getInstance(DesignerContextSwitcher.class).switchEditLayer(name,
					ObjectContainer.getInstance(DesignerContext.class).getEditUserId());
		}
	}

	@Override
	public Object recycleLayer(String oldName) {
		return ObjectContainer.getInstance(LayerFactory.class).recycleLayer(oldName);
	}

	/**
	 * 把源码形式部署的层打包为BakProject/layer_&lt;newLayerName&gt;.lyr：以newLayerName重新定义的
	 * Layer.xml（下层不变）、model目录及binary/layer_&lt;newLayerName&gt;.jar、binary/lib。
	 * 增量包中不含与下层同名实体文件内容相同的实体文件。
	 */
	@Override
	public void packLayer(String layerName, String newLayerName, boolean packIncrement) {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getLayer(layerName);
		// Only layers that LayerAuthorizationManager lets the designer edit can be packed; the
		// check uses the name, after the layer was already looked up.
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(layerName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s层不是可编辑的源码层，不能打包", layerName));
		}
		// The target is <dravedor dir>/BakProject/layer_<newLayerName> plus LAYER_PACKAGE_SUFFIX;
		// an existing file makes the call fail instead of being overwritten.
		File layerPack = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				String.format("BakProject/layer_%s%s", newLayerName, LayerConstants.LAYER_PACKAGE_SUFFIX));
		if (layerPack.exists()) {
			throw new ERPException(String.format("层包文件已存在：%s", layerPack.getAbsolutePath()));
		}
		// A random UUID gives each pack its own staging directory; the finally block deletes it
		// whether packing succeeds or throws.
		File tmpDir = new File(FileUtils.getTempDirectory(), "LayerPack".concat(UUID.randomUUID().toString()));
		try {
			File modelDir = new File(tmpDir, LayerConstants.LAYER_MODEL_DIR_NAME);
			// The whole model directory is copied first; increment mode then deletes files from
			// the copy, not from the layer.
			FileUtils.copyDirectory(new File(layer.getLayerModelDir()), modelDir, true);
			// A root layer has no lower layer, so increment mode packs its full model.
			if (packIncrement && !LayerConstants.NO_MORE_LAYER.equals(layer.getLowerLayer())) {
				LayerDefination lowerLayer = layerDefinationManager.getLayer(layer.getLowerLayer());
				for (EntityType entityType : EntityType.values()) {
					for (Map.Entry<String, File> entry : layer.getEntityFiles(entityType).entrySet()) {
						// The nearest lower layer holding an entity file under the same key
						// supplies the comparison file.
						File lowerFile = getLowerEntityFile(lowerLayer, entityType, entry.getKey());
						// Files are compared as whole UTF-8 strings; any character difference,
						// even whitespace, keeps the file in the package.
						if (lowerFile != null && FileUtils.readFileToString(lowerFile, "UTF-8")
								.equals(FileUtils.readFileToString(entry.getValue(), "UTF-8"))) {
							// The file's path relative to the layer's model directory is replayed
							// under the staged copy, e.g. <layer model>/forms/A.xml is removed as
							// <tmp>/<model dir>/forms/A.xml.
							new File(modelDir, new File(layer.getLayerModelDir()).toPath()
									.relativize(entry.getValue().toPath()).toString()).delete();
						}
					}
				}
			}
			File binaryDir = new File(layer.getLayerBinaryDir());
			// The layer's compiled classes and lib go into the staged binary directory under the
			// name layer_<newLayerName>.
			SolutionSourcePackerImpl.packBinary("layer_" + newLayerName, new File(binaryDir, "classes"),
					new File(binaryDir, "lib"), new File(tmpDir, LayerConstants.LAYER_BINARY_DIR_NAME));
			// enableSpec comes from the existing layer config; a missing element gives null text,
			// which parseBoolean turns into false.
			boolean enableSpec = Boolean.parseBoolean(FileUtils.readFileToDocument(
					new File(layer.getLayerDir(), LayerConstants.LAYER_CONFIG_FILE)).getRootElement().elementTextTrim("enableSpec"));
			// The staged directory is defined as a layer with the new name but the same lower
			// layer, so the package keeps the original layer's place in the chain.
			ObjectContainer.getInstance(LayerDefiner.class).defineLayer(tmpDir.getAbsolutePath(), newLayerName,
					layer.getLowerLayer(), enableSpec);
			layerPack.getParentFile().mkdirs();
			// Staged top-level entries are zipped with an empty base path, so the model and binary
			// directories sit at the archive root.
			ZipUtil.zipFiles(layerPack, "", tmpDir.listFiles());
		} catch (IOException e) {
			// IO failures are rethrown as ERPException naming the source layer.
			throw new ERPException(String.format("打包%s层出现错误", layerName), e);
		} finally {
			FileUtils.deleteQuietly(tmpDir);
		}
	}

	@Override
	public List<String> getCanEditLayerList() {
		List<String> layers = new ArrayList<String>();
		LayerAuthorizationManager authorizationManager = ObjectContainer.getInstance(LayerAuthorizationManager.class);
		for (LayerDefination layer : getLayerChain()) {
			// The whole chain, top first, is filtered through canEdit.
			if (authorizationManager.canEdit(layer.getLayerName())) {
				layers.add(layer.getLayerName());
			}
		}
		return layers;
	}

	/**
	 * 可切换编辑的方案：源码形式部署，且没有扩展（存在扩展的方案通过扩展编辑）
	 */
	@Override
	public List<String> getCanEditSolutionList() {
		List<String> solutions = new ArrayList<String>();
		// Without the solution layer no solution is editable, so the list stays empty.
		if (!ObjectContainer.getInstance(LayerDefinationManager.class).layerExists(LayerConstants.SOLUTION_LAYER)) {
			return solutions;
		}
		boolean hasExtensionLayer = ObjectContainer.getInstance(LayerDefinationManager.class).layerExists(LayerConstants.SOLUTION_EXTENSION_LAYER);
		// Only Source-deployed solutions qualify; e.g. Source solutions crm and hr where crm has
		// an extension yield [hr].
		for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions(SolutionDeploymentMode.Source)) {
			if (hasExtensionLayer && ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
					.solutionExtensionExists(solution.getSolutionName())) {
				continue;
			}
			solutions.add(solution.getSolutionName());
		}
		return solutions;
	}

	@Override
	public List<String> getSolutionListForSourcePlugin() {
		List<String> solutions = new ArrayList<String>();
		if (!ObjectContainer.getInstance(LayerDefinationManager.class).layerExists(LayerConstants.SOLUTION_LAYER)) {
			return solutions;
		}
		// Every solution is listed regardless of deployment mode.
		for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()) {
			solutions.add(solution.getSolutionName());
		}
		return solutions;
	}

	@Override
	public List<String> getCanEditSolutionPluginList(String solution) {
		List<String> solutionPlugins = new ArrayList<String>();
		// Plugins need the plg layer; only the given solution's plugins deployed as Source are
		// returned.
		if (!ObjectContainer.getInstance(LayerDefinationManager.class).layerExists("plg")) {
			return solutionPlugins;
		}
		for (SolutionPluginDefinition solutionPlugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solution)) {
			if (solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
				solutionPlugins.add(solutionPlugin.getName());
			}
		}
		return solutionPlugins;
	}

	@Override
	public List<String> getCanEditExtensionList() {
		List<String> extensions = new ArrayList<String>();
		if (!ObjectContainer.getInstance(LayerDefinationManager.class).layerExists(LayerConstants.SOLUTION_EXTENSION_LAYER)) {
			return extensions;
		}
		// Only Source-deployed extensions are listed, each under its solution name.
		for (SolutionExtensionDefinition extension : ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
				.getSolutionExtensions(SolutionExtensionDeploymentMode.Source)) {
			extensions.add(extension.getSolutionName());
		}
		return extensions;
	}

	/**
	 * 方案层切换到targetSolution方案，扩展层切换到targetSolution的扩展，方案插件层切换到targetSolution
	 * 的packSolution插件，其他层切换到该层；编辑用户不变
	 */
	@Override
	public void switchEditScope(String layerName, String currentSolution, String targetSolution, String packSolution) {
		DesignerContextSwitcher switcher = ObjectContainer.getInstance(DesignerContextSwitcher.class);
		String userId = ObjectContainer.getInstance(DesignerContext.class).getEditUserId();
		if (LayerConstants.SOLUTION_LAYER.equals(layerName)) {
			switcher.switchEditSolution(targetSolution, userId);
		} else if ("plg".equals(layerName)) {
			switcher.switchEditSolutionPlugin(targetSolution, packSolution, userId);
		} else if (LayerConstants.SOLUTION_EXTENSION_LAYER.equals(layerName)) {
			switcher.switchEditExtension(targetSolution, userId);
		} else {
			// Any layer name not matched above, including an unknown one, goes to switchEditLayer.
			switcher.switchEditLayer(layerName, userId);
		}
	}

	private List<LayerDefination> getLayerChain() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		List<LayerDefination> layers = new ArrayList<LayerDefination>();
		// Appends each lower layer after the current one, so the list is top first with no
		// reversal, unlike GOTManagerImpl.
		LayerDefination layer = layerDefinationManager.getCurrentLayer();
		while (true) {
			layers.add(layer);
			if (LayerConstants.NO_MORE_LAYER.equals(layer.getLowerLayer()))
				break;
			layer = layerDefinationManager.getLayer(layer.getLowerLayer());
		}
		return layers;
	}

	/**
	 * 自给定层向下，第一个含有该实体文件的层中的实体文件
	 */
	private File getLowerEntityFile(LayerDefination layer, EntityType entityType, String entityName) {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		while (true) {
			// A null file means this layer lacks the entity, so the walk continues downward;
			// reaching NO_MORE_LAYER returns null, which makes packLayer keep the file.
			File entityFile = layer.getEntityFile(entityType, entityName);
			if (entityFile != null) {
				return entityFile;
			}
			if (LayerConstants.NO_MORE_LAYER.equals(layer.getLowerLayer()))
				return null;
			layer = layerDefinationManager.getLayer(layer.getLowerLayer());
		}
	}
}
