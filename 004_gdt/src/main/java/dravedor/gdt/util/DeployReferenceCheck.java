/*
 * Checks that references between GOT model entities point at entities and inner nodes that exist.
 * The constructor loads the lower layers' entity documents into per-type maps keyed by entity id.
 * Each check method parses the entities of a layer, solution or plugin set into those same maps
 * and then runs doCheck on each of them. doCheck reads the entity id on each Property that has a
 * refentityid attribute, works out the target type from the id prefix, and confirms the target
 * exists; when an inner id is set, getRefInnerId looks for that node. The maps persist for the
 * life of the instance, so a later check sees the entities earlier calls added, with later entries
 * replacing earlier ones that share an id.
 */
package dravedor.gdt.util;

import com.ximpleware.VTDException;

import dravedor.gdt.layer.upgrade.node.GOTEntity;
import dravedor.gdt.layer.upgrade.node.GOTNode;
import dravedor.gdt.layer.upgrade.node.GOTProperty;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 底座发布引用关系检查器
 */
public class DeployReferenceCheck {

	private static Logger log = Logger.getLogger(DeployReferenceCheck.class);

	/**
	 * Outer key is the entity type and inner key is the entity id. getEntityIdMap creates the
	 * inner maps lazily.
	 */
	private Map<EntityType, Map<String, GOTEntity>> entityIdMaps = new ConcurrentHashMap<>();

	public DeployReferenceCheck() {
		initModelEntitys();
	}

	/**
	 * Walks from the root layer upward through getUpperLayer. It stops before any layer named app,
	 * plg or ext, or after the layer whose upper layer is the sentinel name. Documents merge into
	 * one TreeMap per type, so a higher layer's document replaces a lower one under the same key.
	 * Any parse failure aborts construction with a RuntimeException that names the type.
	 */
	private void initModelEntitys() {
		Map<EntityType, Map<String, String>> entityDocs = new HashMap<>();
		// Every type gets a map first so the lookup in the layer loop never returns null.
		EntityType.stream().forEach(entityType -> entityDocs.put(entityType, new TreeMap<>()));

		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getRootLayer();
		while (layerDefination != null) {
			if (layerDefination.getLayerName().equals("app")) {
				break;
			}
			if (layerDefination.getLayerName().equals("plg")) {
				break;
			}
			if (layerDefination.getLayerName().equals("ext")) {
				break;
			}
			for (EntityType entityType : EntityType.values()) {
				entityDocs.get(entityType).putAll(layerDefination.getEntityDocumentMap(entityType));
			}
			// This test comes after the merge, so the last layer's documents are still included.
			if (layerDefination.getUpperLayer().equals("Dravedor_ERP_No_More_Layer")) {
				break;
			}
			layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
					.getLayer(layerDefination.getUpperLayer());
		}

		Iterator<Map.Entry<EntityType, Map<String, String>>> iterator = entityDocs.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<EntityType, Map<String, String>> entry = iterator.next();

			Iterator<String> entityFileIterator = entry.getValue().values().iterator();
			while (entityFileIterator.hasNext()) {
				try {
					GOTEntity entity = GOTEntity.parse(entityFileIterator.next().getBytes(StandardCharsets.UTF_8));
					// Indexed by the type and id parsed from the document, not by the outer map
					// key.
					getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
				} catch (Exception e) {
					throw new RuntimeException(String.format("解析%s实体错误", entry.getKey().name()), e);
				}
			}
		}
	}

	/**
	 * A check-then-put, so two threads that ask for a missing type at the same moment can each
	 * create a map.
	 */
	protected Map<String, GOTEntity> getEntityIdMap(EntityType entityType) {
		Map<String, GOTEntity> entityIdMap = entityIdMaps.get(entityType);
		if (entityIdMap == null) {
			entityIdMap = new LinkedHashMap<String, GOTEntity>();
			entityIdMaps.put(entityType, entityIdMap);
		}
		return entityIdMap;
	}

	/**
	 * Checks run in order for each property: a known type prefix, then the referenced entity's
	 * presence, then the inner node if one is named. The first failure adds one RelationError and
	 * moves on to the next property. A VTDException only logs and skips that property, so it
	 * yields no error entry.
	 */
	protected Collection<? extends RelationError> doCheck(GOTEntity entity) {
		List<RelationError> results = new ArrayList<RelationError>();
		// 获取到所有的带RefEntityId的属性
		List<GOTProperty> properties = entity.selectPropertys("//Property[@refentityid]");
		for (GOTProperty property : properties) {
			try {
				String refEntityId = property.getRefEntityId();
				String refInnerId = property.getRefInnerId();

				// A blank id or an unknown prefix returns null and is reported as an illegal
				// RefEntityId.
				EntityType refEntityTye = getEntityTypeById(refEntityId);
				if (refEntityTye == null) {
					RelationError error = new RelationError();
					error.setProperty(property);
					error.setDescription("RefEntityId的非法");
					results.add(error);
					continue;
				}

				if (!getEntityIdMap(refEntityTye).containsKey(refEntityId)) {
					RelationError error = new RelationError();
					error.setProperty(property);
					error.setDescription("引用的实体节点不存在");
					results.add(error);
					continue;
				}

				// A blank RefInnerId means the whole entity is referenced, so nothing more is
				// checked.
				if (StringUtils.isNotBlank(refInnerId)) {
					// The inner map exists here because getEntityIdMap created it during the
					// containsKey check.
					GOTEntity gotEntity = entityIdMaps.get(refEntityTye).get(refEntityId);

					GOTNode refNode = getRefInnerId(gotEntity, refInnerId,property);
					if (refNode == null) {
						RelationError error = new RelationError();
						error.setProperty(property);
						error.setDescription("引用的内部节点不存在");
						results.add(error);
					}
				}
			} catch (VTDException e) {
				log.error("VTD解析异常", e);
			}
		}
		return results;
	}

	@SuppressWarnings("incomplete-switch")
	private GOTNode getRefInnerId(GOTEntity refEntity, String refInnerId, GOTProperty property) throws VTDException {
		String name = property.getName();
		String nodeType = property.getGOTNode().getNodeType();

		switch (name) {
		case "Extends":
			// Extends, FieldGroup and DefaultOrderBy use their targeted path only when the
			// referenced entity is a Table.
			if ("FormItem".equals(nodeType) && refEntity.getEntityType() == EntityType.Table) {
				return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
			}
			break;
		case "Field":
			if ("FormDataSourceField".equals(nodeType) || "DataTypeRelation".equals(nodeType)
					|| "FormDataSourceRelationItem".equals(nodeType) || "FormDataSourceGroupByItem".equals(nodeType)) {
				return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
			}
			break;
		case "Component":
			if ("FormItem".equals(nodeType)) {
				return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
			}
			break;
		case "FieldGroup":
			if ("FormDataSourceFieldGroup".equals(nodeType)) {
				if (refEntity.getEntityType() == EntityType.Table) {
					return refEntity.selectSingleNode(String
							.format("./TableFieldGroups[@name='FieldGroups']/TableFieldGroup[@id='%s']", refInnerId));
				}
			} else if ("FormItem".equals(nodeType)) {
				if (refEntity.getEntityType() == EntityType.Table) {
					return refEntity.selectSingleNode(String
							.format("./TableFieldGroups[@name='FieldGroups']/TableFieldGroup[@id='%s']", refInnerId));
				}
			}
			break;
		case "FilterField":
			if ("DataTypeRelation".equals(nodeType)) {
				return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
			}
			break;

		case "ParentField":
			if ("FormDataSourceRelationItem".equals(nodeType)) {
				return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
			}
			break;
		case "ReturnField":
			if ("FormDataSources".equals(nodeType)) {
				return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
			}
			break;
		case "UnionField":
			if ("FormDataSourceGroupByItem".equals(nodeType)) {
				return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
			}
			break;

		case "DefaultOrderBy":
			if ("FormDataSource".equals(nodeType)) {
				if (refEntity.getEntityType() == EntityType.Table) {
					return refEntity
							.selectSingleNode(String.format("./TableIndexes/TableIndex[@id='%s']", refInnerId));
				}
			}
		}
		// Reached when no case returned. This includes a matching name whose node type or entity
		// type did not fit. It then searches for any element in the entity with that id.
		return refEntity.selectSingleNode(String.format("//*[@id='%s']", refInnerId));
	}

	/**
	 * Keeps only the text after the last dot and maps its first two digits to a type. For example,
	 * "a.b.30517" becomes "30517", which is Table, and "7301" is Report. A prefix such as "70"
	 * returns null.
	 */
	private EntityType getEntityTypeById(String entityId) {
		if (StringUtils.isBlank(entityId)) {
			return null;
		}
		if (entityId.contains(".")) {
			entityId = entityId.substring(entityId.lastIndexOf(".") + 1);
		}
		if (entityId.startsWith("10")) {
			return EntityType.Enum;
		} else if (entityId.startsWith("20")) {
			return EntityType.DataType;
		} else if (entityId.startsWith("30")) {
			return EntityType.Table;
		} else if (entityId.startsWith("40")) {
			return EntityType.Form;
		} else if (entityId.startsWith("50")) {
			return EntityType.MenuItem;
		} else if (entityId.startsWith("60")) {
			return EntityType.Menu;
		} else if (entityId.startsWith("73")) {
			return EntityType.Report;
		} else if (entityId.startsWith("80")) {
			return EntityType.Class;
		}
		return null;
	}

	/**
	 * 检查底座中所有引用错误
	 */
	public List<RelationError> checkLayer(File layerFile) {
		// Every entity in the layer is indexed before any check runs, so references between
		// entities of the same layer resolve. Any exception is logged and rethrown wrapped in a
		// RuntimeException.
		LayerResolver layerResolver = ObjectContainer.getInstance(LayerResolver.class);
		List<GOTEntity> entitys = new ArrayList<GOTEntity>();
		List<RelationError> results = new ArrayList<RelationError>();
		try {
			LayerDefination defination = layerResolver.resolveLayer(layerFile.getAbsolutePath());
			for (EntityType entityType : EntityType.values()) {
				Map<String, String> entityDocumentMap = defination.getEntityDocumentMap(entityType);
				for (String entityId : entityDocumentMap.keySet()) {
					GOTEntity entity = GOTEntity.parse(entityDocumentMap.get(entityId).getBytes(StandardCharsets.UTF_8));
					entitys.add(entity);
					// Overwrites any entity with the same id that the constructor or an earlier
					// call loaded.
					getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
				}
			}
			for (GOTEntity entity : entitys) {
				results.addAll(doCheck(entity));
			}
			return results;
		} catch (Exception e) {
			log.error("检查底座引用异常",e);
			throw new RuntimeException("检查底座引用异常", e);
		}
	}

	/**
	 * 检查方案中所有引用错误
	 */
	public List<RelationError> checkSolution(File solutionFile) {
		// Same flow as checkLayer, but for a solution file.
		SolutionResolver solutionResolver = ObjectContainer.getInstance(SolutionResolver.class);
		List<GOTEntity> entitys = new ArrayList<GOTEntity>();
		List<RelationError> results = new ArrayList<RelationError>();
		try {
			SolutionDefinition defination = solutionResolver.resolveSolution(solutionFile);
			for (EntityType entityType : EntityType.values()) {
				Map<String, String> entityDocumentMap = defination.getEntityDocumentMap(entityType);
				for (String entityId : entityDocumentMap.keySet()) {
					GOTEntity entity = GOTEntity.parse(entityDocumentMap.get(entityId).getBytes(StandardCharsets.UTF_8));
					entitys.add(entity);
					getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
				}
			}
			for (GOTEntity entity : entitys) {
				results.addAll(doCheck(entity));
			}
			return results;
		} catch (Exception e) {
			log.error("检查app引用异常",e);
			throw new RuntimeException("检查app引用异常", e);
		}
	}

	/**
	 * 检查单一插件包中所有引用错误
	 */
	public List<RelationError> checkPlugin(File plgFile, String solutionName) {
		// Wraps the single file in a list and reuses checkPlugins.
		return checkPlugins(Arrays.asList(plgFile), solutionName);
	}

	/**
	 * 检查插件包中所有引用错误
	 */
	@SuppressWarnings("deprecation")
	public List<RelationError> checkPlugins(List<File> plgFiles, String solutionName) {
		// The named solution's entities are indexed first and outside the try block, so a failure
		// here propagates without being logged or wrapped.
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		for (EntityType entityType : EntityType.values()) {
			Map<String, String> entityDocumentMap = solutionDefinition.getEntityDocumentMap(entityType);
			for (String entityId : entityDocumentMap.keySet()) {
				GOTEntity entity = GOTEntity.parse(entityDocumentMap.get(entityId).getBytes(StandardCharsets.UTF_8));
				getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
			}
		}
		SolutionPluginResolver pluginResolver = ObjectContainer.getInstance(SolutionPluginResolver.class);
		List<GOTEntity> entitys = new ArrayList<GOTEntity>();
		List<RelationError> results = new ArrayList<RelationError>();
		try {
			for (File plgFile : plgFiles) {
				SolutionPluginDefinition defination = pluginResolver.resolveSolutionPlugin(plgFile);
				for (EntityType entityType : EntityType.values()) {
					Map<String, String> entityDocumentMap = defination.getEntityDocumentMap(entityType);
					for (String entityId : entityDocumentMap.keySet()) {
						// The plugin's own entities, as parsed, are the ones later checked.
						GOTEntity entityPlg = GOTEntity.parse(entityDocumentMap.get(entityId).getBytes(StandardCharsets.UTF_8));
						entitys.add(entityPlg);

						// Looked up by the document key. The solution-entity loop below uses the
						// parsed id instead.
						GOTEntity entityBefore = getEntityIdMap(entityPlg.getEntityType()).get(entityId);
						if (entityBefore != null) {
							// The existing element is handed to the combiner and its XML is
							// re-parsed afterwards, so the merged entity replaces the earlier one
							// in the index.
							Element entityBeforeEle = entityBefore.toElement();
							ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(entityBeforeEle,
									entityPlg.toElement());
							getEntityIdMap(entityPlg.getEntityType()).put(entityId,
									GOTEntity.parse(entityBeforeEle.asXML()));
						} else {
							getEntityIdMap(entityPlg.getEntityType()).put(entityId, entityPlg);
						}
					}
					// These entities are only merged into entries that already exist. Unmatched
					// ones are dropped, and none of them are added to the check list.
					List<byte[]> solutionEntityBytes = defination.getSolutionEntityBytes(entityType);
					for (byte[] entityByte : solutionEntityBytes) {
						GOTEntity pluginEntity = GOTEntity.parse(entityByte);
						GOTEntity entityBefore = getEntityIdMap(pluginEntity.getEntityType()).get(pluginEntity.getId());
						if (entityBefore != null) {
							Element entityBeforeEle = entityBefore.toElement();
							ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(entityBeforeEle,
									pluginEntity.toElement());
							getEntityIdMap(pluginEntity.getEntityType()).put(pluginEntity.getId(),
									GOTEntity.parse(entityBeforeEle.asXML()));
						}
					}
				}
			}
			// Checks run only after all plugin files are merged, so a reference may resolve
			// against an entity that a later file supplied.
			for (GOTEntity entity : entitys) {
				results.addAll(doCheck(entity));
			}
			return results;
		} catch (Exception e) {
			log.error("检查plg引用异常",e);
			throw new RuntimeException("检查plg引用异常", e);
		}
	}
}
