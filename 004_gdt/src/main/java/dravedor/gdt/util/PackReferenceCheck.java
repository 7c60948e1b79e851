/*
 * Runs the inherited DeployReferenceCheck checks over source on disk before packing: the layer
 * chain, one solution, one plugin, or a set of extensions. Each method resolves directories from
 * definitions in ObjectContainer and delegates to the inherited checks. checkExts also fills the
 * inherited entity-id maps through getEntityIdMap, so references resolve against loaded entities.
 */
package dravedor.gdt.util;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.layer.upgrade.node.GOTEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 打包前的引用关系检查：对源码中的层、应用、插件、扩展做{@link DeployReferenceCheck}的检查
 */
public class PackReferenceCheck extends DeployReferenceCheck {

	private static Logger log = Logger.getLogger(PackReferenceCheck.class);

	/**
	 * 检查层链中源码部署的层（app、plg、ext除外）的引用错误
	 */
	public List<RelationError> checkLayer() {
		// Walks down from the current layer through getLowerLayer and collects errors from each
		// source-deployed layer other than app, plg and ext.
		List<RelationError> results = new ArrayList<RelationError>();
		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = manager.getCurrentLayer();
		while (layer != null) {
			String layerName = layer.getLayerName();
			if (layer.getDeploymentMode() == LayerDeploymentMode.Source && !"app".equals(layerName)
					&& !"plg".equals(layerName) && !"ext".equals(layerName)) {
				results.addAll(checkLayer(new File(layer.getLayerDir())));
			}
			// This marker value ends the chain before any lookup; the loop also stops when
			// getLayer returns null.
			if ("Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer())) {
				break;
			}
			layer = manager.getLayer(layer.getLowerLayer());
		}
		return results;
	}

	/**
	 * 检查源码应用的引用错误
	 */
	public List<RelationError> checkSolution(String solution) {
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solution);
		return checkSolution(new File(solutionDefinition.getSolutionDir()));
	}

	/**
	 * 检查源码插件的引用错误，插件的实体合并到其所属应用上
	 */
	public List<RelationError> checkPlugin(String plugin) {
		SolutionPluginDefinition pluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugin(plugin);
		return checkPlugin(new File(pluginDefinition.getSolutionPluginDir()), pluginDefinition.getSolutionName());
	}

	/**
	 * 检查扩展的引用错误
	 *
	 * @param extensions 扩展名称（即所扩展的应用名称）-打包版本
	 */
	public List<RelationError> checkExts(Map<String, String> extensions) {
		List<RelationError> results = new ArrayList<RelationError>();
		SolutionExtensionDefinitionManager extensionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);
		// Only the keys are used; the pack versions in the map values are not read here.
		for (String extensionName : extensions.keySet()) {
			try {
				SolutionExtensionDefinition extension = extensionManager.getSolutionExtension(extensionName);
				// 扩展引用所扩展应用的实体，应用的实体先载入
				SolutionDefinition solutionDefinition = extension.getSolutionDefinition();
				// Entities of the extended solution are registered first, so the later puts for
				// extension entities with the same id overwrite them.
				for (EntityType entityType : EntityType.values()) {
					Map<String, String> entityDocumentMap = solutionDefinition.getEntityDocumentMap(entityType);
					for (String entityDocument : entityDocumentMap.values()) {
						GOTEntity entity = GOTEntity.parse(entityDocument);
						getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
					}
				}
				// 扩展中的实体是完整的实体，替换应用中的同一实体
				List<GOTEntity> entitys = new ArrayList<GOTEntity>();
				for (EntityType entityType : EntityType.values()) {
					for (File entityFile : extension.getEntityFiles(entityType).values()) {
						// Extension entities are parsed from raw file bytes, unlike solution
						// entities, which arrive as document strings from getEntityDocumentMap.
						GOTEntity entity = GOTEntity.parse(Files.readAllBytes(entityFile.toPath()));
						entitys.add(entity);
						getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
					}
				}
				// Only extension entities are checked; the solution's entities serve only as
				// reference targets.
				for (GOTEntity entity : entitys) {
					results.addAll(doCheck(entity));
				}
			} catch (Exception e) {
				log.error(String.format("检查扩展%s引用异常", extensionName), e);
				throw new RuntimeException(String.format("检查扩展%s引用异常", extensionName), e);
			}
		}
		return results;
	}
}
