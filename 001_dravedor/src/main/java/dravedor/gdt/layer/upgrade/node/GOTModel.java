/*
 * Loads a layered model from a root directory. It resolves the layer definitions, then the
 * optional solution (app), plugin (plg) and extension (ext) definitions. It gathers entity files
 * per entity type so that higher layers replace lower ones, parses each file into a GOTEntity and
 * indexes the entities by type and id. Lookups read these indexes. The reference searches run
 * XPath over every loaded entity to find Property elements that point at an entity or an inner id.
 * catchRefInnerId can build the inner-id results ahead of time, and getRefInnerPropertys then
 * serves them until clearCatchRefInnerId is called.
 */
package dravedor.gdt.layer.upgrade.node;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.util.VTDUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GOT模型类
 *
 */
public class GOTModel {

	/**
	 * Ordered from the top layer at index 0 downward; getTopLayerDefination and getLayerLevel rely
	 * on this order.
	 */
	private List<LayerDefination> layerDefinations = new ArrayList<>();

	private List<SolutionDefinition> solutionDefinitions = new ArrayList<>();
	private List<SolutionPluginDefinition> solutionPluginDefinitions = new ArrayList<>();
	private List<SolutionExtensionDefinition> solutionExtensionDefinitions = new ArrayList<>();
	
	/**
	 * Maps each entity type to its entities keyed by the id read from each parsed file. The inner
	 * maps are created lazily by getEntityIdMap.
	 */
	private Map<EntityType, Map<String, GOTEntity>> entityIdMaps = new ConcurrentHashMap<>();

	/**
	 * Entities passed to removeEntity, kept in call order after they leave the id index.
	 */
	private List<GOTEntity> removeEntitys = new ArrayList<>();

	/**
	 * Cache of inner-id references keyed as "refEntityId-refInnerId". It is used only while
	 * catchRefInnerId is true.
	 */
	private Map<String, List<GOTProperty>> catchRefInnerIdMap = new HashMap<>();
	private boolean catchRefInnerId = false;

	public GOTModel(File layersRootDir) {
		try {
			/**
			 * 解析模型层定义文件
			 */
			List<LayerDefination> layerDefinations = ObjectContainer.getInstance(LayerResolver.class)
					.resolveLayers(layersRootDir.getAbsolutePath());
			// A missing app, plg or ext directory leaves its list empty, and a null result from a
			// resolver keeps the field's initial empty list.
			List<SolutionDefinition> solutionDefinitions = Collections.emptyList();
			File solutionsRootDir = new File(layersRootDir, "app");
			if (solutionsRootDir.exists()) {
				solutionDefinitions = ObjectContainer.getInstance(SolutionResolver.class)
						.resolveSolutions(solutionsRootDir.getAbsolutePath());
			}
			List<SolutionPluginDefinition> solutionPluginDefinitions = Collections.emptyList();
			File solutionPluginsRootDir = new File(layersRootDir, "plg");
			if (solutionPluginsRootDir.exists()) {
				solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginResolver.class)
						.resolveSolutionPlugins(solutionPluginsRootDir.getAbsolutePath());
			}
			List<SolutionExtensionDefinition> solutionExtensionDefinitions = Collections.emptyList();
			File solutionExtensionsRootDir = new File(layersRootDir, "ext");
			if (solutionExtensionsRootDir.exists()) {
				solutionExtensionDefinitions = ObjectContainer.getInstance(SolutionExtensionResolver.class)
						.resolveSolutionExtensions(solutionExtensionsRootDir.getAbsolutePath());
			}
			// An empty or null layer list raises ERPException. An IOException from any resolver is
			// wrapped in a RuntimeException that names the root directory.
			if (layerDefinations == null || layerDefinations.isEmpty()) {
				throw new ERPException("无效的层定义列表");
			}
			this.layerDefinations = layerDefinations;
			if (solutionDefinitions != null) {
				this.solutionDefinitions = solutionDefinitions;
			}
			if (solutionPluginDefinitions != null) {
				this.solutionPluginDefinitions = solutionPluginDefinitions;
			}
			if (solutionExtensionDefinitions != null) {
				this.solutionExtensionDefinitions = solutionExtensionDefinitions;
			}
		} catch (IOException e) {
			throw new RuntimeException("层模型解析错误：" + layersRootDir.getAbsolutePath(), e);
		}
		/**
		 * 初始化模型元素实体
		 */
		initModelEntitys();
	}

	private void initModelEntitys() {
		// TreeMaps give each type's files a key order, so parsing within a type follows that
		// order. The order of types across the outer HashMap is unspecified.
		Map<EntityType, Map<String, File>> entityFiles = new HashMap<>();
		entityFiles.put(EntityType.Enum, new TreeMap<String, File>());
		entityFiles.put(EntityType.DataType, new TreeMap<String, File>());
		entityFiles.put(EntityType.Table, new TreeMap<String, File>());
		entityFiles.put(EntityType.Form, new TreeMap<String, File>());
		entityFiles.put(EntityType.MenuItem, new TreeMap<String, File>());
		entityFiles.put(EntityType.Menu, new TreeMap<String, File>());
		entityFiles.put(EntityType.Class, new TreeMap<String, File>());
		entityFiles.put(EntityType.Report, new TreeMap<String, File>());
		// 默认为逆序
		for (int i = layerDefinations.size(); i > 0; i--) {
			LayerDefination layerDefination = layerDefinations.get(i - 1);
			// The app, plg and ext layers hold no files of their own here; their files come from
			// each resolved solution, plugin or extension, merged in list order.
			if ("app".equals(layerDefination.getLayerName())) {
				for (SolutionDefinition solutionDefinition : solutionDefinitions) {
					entityFiles.get(EntityType.Enum).putAll(solutionDefinition.getEntityFiles(EntityType.Enum));
					entityFiles.get(EntityType.DataType).putAll(solutionDefinition.getEntityFiles(EntityType.DataType));
					entityFiles.get(EntityType.Table).putAll(solutionDefinition.getEntityFiles(EntityType.Table));
					entityFiles.get(EntityType.Form).putAll(solutionDefinition.getEntityFiles(EntityType.Form));
					entityFiles.get(EntityType.MenuItem).putAll(solutionDefinition.getEntityFiles(EntityType.MenuItem));
					entityFiles.get(EntityType.Menu).putAll(solutionDefinition.getEntityFiles(EntityType.Menu));
					entityFiles.get(EntityType.Class).putAll(solutionDefinition.getEntityFiles(EntityType.Class));
					entityFiles.get(EntityType.Report).putAll(solutionDefinition.getEntityFiles(EntityType.Report));
				}
			} else if ("plg".equals(layerDefination.getLayerName())) {
				for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
					entityFiles.get(EntityType.Enum).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Enum));
					entityFiles.get(EntityType.DataType)
							.putAll(solutionPluginDefinition.getEntityFiles(EntityType.DataType));
					entityFiles.get(EntityType.Table).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Table));
					entityFiles.get(EntityType.Form).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Form));
					entityFiles.get(EntityType.MenuItem)
							.putAll(solutionPluginDefinition.getEntityFiles(EntityType.MenuItem));
					entityFiles.get(EntityType.Menu).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Menu));
					entityFiles.get(EntityType.Class).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Class));
					entityFiles.get(EntityType.Report)
							.putAll(solutionPluginDefinition.getEntityFiles(EntityType.Report));
				}
			} else if ("ext".equals(layerDefination.getLayerName())) {
				for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensionDefinitions) {
					entityFiles.get(EntityType.Enum)
							.putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Enum));
					entityFiles.get(EntityType.DataType)
							.putAll(solutionExtensionDefinition.getEntityFiles(EntityType.DataType));
					entityFiles.get(EntityType.Table)
							.putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Table));
					entityFiles.get(EntityType.Form).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Form));
					entityFiles.get(EntityType.MenuItem)
							.putAll(solutionExtensionDefinition.getEntityFiles(EntityType.MenuItem));
					entityFiles.get(EntityType.Menu).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Menu));
					entityFiles.get(EntityType.Class)
							.putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Class));
					entityFiles.get(EntityType.Report)
							.putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Report));
				}
			} else {
				entityFiles.get(EntityType.Enum).putAll(layerDefination.getEntityFiles(EntityType.Enum));
				entityFiles.get(EntityType.DataType).putAll(layerDefination.getEntityFiles(EntityType.DataType));
				entityFiles.get(EntityType.Table).putAll(layerDefination.getEntityFiles(EntityType.Table));
				entityFiles.get(EntityType.Form).putAll(layerDefination.getEntityFiles(EntityType.Form));
				entityFiles.get(EntityType.MenuItem).putAll(layerDefination.getEntityFiles(EntityType.MenuItem));
				entityFiles.get(EntityType.Menu).putAll(layerDefination.getEntityFiles(EntityType.Menu));
				entityFiles.get(EntityType.Class).putAll(layerDefination.getEntityFiles(EntityType.Class));
				entityFiles.get(EntityType.Report).putAll(layerDefination.getEntityFiles(EntityType.Report));
			}
		}
		for (Iterator<Map.Entry<EntityType, Map<String, File>>> iterator = entityFiles.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry<EntityType, Map<String, File>> entry = iterator.next();
			for (Iterator<File> entityFileIterator = entry.getValue().values().iterator(); entityFileIterator
					.hasNext();) {
				File entityFile = entityFileIterator.next();
				try {
					// The entity is indexed by its own id and type as parsed from the file, not by
					// the map key or bucket it came from. One unreadable file aborts the whole
					// load with a RuntimeException that names the type and the file.
					GOTEntity entity=new GOTEntity(VTDUtils.parseXML(Paths.get(entityFile.toURI())));
					getEntityIdMap(entity.getEntityType()).put(entity.getId(),entity);;
				} catch (VTDException | IOException e) {
					throw new RuntimeException(
							String.format("解析%s实体文件%s错误",entry.getKey().name(),entityFile.getName()), e);
				}
			}
		}
	}

	/**
	 * A layer named sys is expected; the result is the parent of that layer's directory.
	 */
	public File getLayersRootDir() {
		LayerDefination systemLayerDefination = getLayerDefination("sys");
		File systemLayerDir = new File(systemLayerDefination.getLayerDir());
		return systemLayerDir.getParentFile();
	}

	public List<SolutionDefinition> getSolutionDefinitions() {
		return Collections.unmodifiableList(this.solutionDefinitions);
	}

	/**
	 * Returns the first definition with that name, or null when there is none; the plugin and
	 * extension lookups below work the same way.
	 */
	public SolutionDefinition getSolutionDefinition(String solutionName) {
		for (Iterator<SolutionDefinition> iterator = solutionDefinitions.iterator(); iterator.hasNext();) {
			SolutionDefinition solutionDefinition = (SolutionDefinition) iterator.next();
			if (solutionDefinition.getSolutionName().equals(solutionName)) {
				return solutionDefinition;
			}
		}
		return null;
	}

	public List<SolutionPluginDefinition> getSolutionPluginDefinitions() {
		return Collections.unmodifiableList(this.solutionPluginDefinitions);
	}

	public SolutionPluginDefinition getSolutionPluginDefinition(String solutionPluginName) {
		for (Iterator<SolutionPluginDefinition> iterator = solutionPluginDefinitions.iterator(); iterator.hasNext();) {
			SolutionPluginDefinition solutionPluginDefinition = (SolutionPluginDefinition) iterator.next();
			if (solutionPluginDefinition.getName().equals(solutionPluginName)) {
				return solutionPluginDefinition;
			}
		}
		return null;
	}

	public List<SolutionExtensionDefinition> getSolutionExtensionDefinitions() {
		return Collections.unmodifiableList(this.solutionExtensionDefinitions);
	}

	public SolutionExtensionDefinition getSolutionExtensionDefinition(String solutionName) {
		for (Iterator<SolutionExtensionDefinition> iterator = solutionExtensionDefinitions.iterator(); iterator
				.hasNext();) {
			SolutionExtensionDefinition solutionExtensionDefinition = (SolutionExtensionDefinition) iterator.next();
			if (solutionExtensionDefinition.getSolutionName().equals(solutionName)) {
				return solutionExtensionDefinition;
			}
		}
		return null;
	}

	public LayerDefination getTopLayerDefination() {
		return layerDefinations.get(0);
	}

	/**
	 * 根据层名获取层定义
	 * 
	 * @param layerName
	 * @return
	 */
	public LayerDefination getLayerDefination(String layerName) {
		for (Iterator<LayerDefination> iterator = layerDefinations.iterator(); iterator.hasNext();) {
			LayerDefination layerDefination = (LayerDefination) iterator.next();
			if (layerDefination.getLayerName().equals(layerName)) {
				return layerDefination;
			}
		}
		return null;
	}

	/**
	 * 根据层名获取层级别
	 * 
	 * @param layerName
	 * @return
	 */
	public int getLayerLevel(String layerName) {
		LayerDefination layerDefination = getLayerDefination(layerName);
		if (layerDefination == null) {
			throw new IllegalArgumentException(String.format("获取层级信息错误，%s层在层链中不存在", layerName));
		}
		// The level counts from the bottom: with three layers, index 0 gives 3 and index 2 gives
		// 1, so the top layer has the highest level, equal to the layer count.
		return this.layerDefinations.size() - this.layerDefinations.indexOf(layerDefination);
	}

	/**
	 * 获取顶层级别
	 * 
	 * @return
	 */
	public int getTopLayerLevel() {
		LayerDefination topLayerDefination = getTopLayerDefination();
		return getLayerLevel(topLayerDefination.getLayerName());
	}

	/**
	 * 获取层定义列表
	 * 
	 * @return
	 */
	public List<LayerDefination> getLayerDefinations() {
		return Collections.unmodifiableList(this.layerDefinations);
	}

	/**
	 * Creates and stores an empty LinkedHashMap for a type seen for the first time, so entities
	 * keep insertion order. Lookups through this method therefore add empty entries as a side
	 * effect.
	 */
	private Map<String, GOTEntity> getEntityIdMap(EntityType entityType) {
		Map<String, GOTEntity> entityIdMap = entityIdMaps.get(entityType);
		if (entityIdMap == null) {
			entityIdMap = new LinkedHashMap<>();
			entityIdMaps.put(entityType, entityIdMap);
		}
		return entityIdMap;
	}

	/**
	 * Unlike getEntityIdMap, this creates nothing for an unknown type; it returns a read-only view
	 * or an empty map.
	 */
	public Map<String, GOTEntity> getEntitys(EntityType entityType) {
		Map<String, GOTEntity> entityMap = entityIdMaps.get(entityType);
		return entityMap != null ? Collections.unmodifiableMap(entityMap) : Collections.emptyMap();
	}

	public GOTEntity getEntityById(EntityType entityType, String entityId) {
		return getEntityIdMap(entityType).get(entityId);
	}

	/**
	 * Scans in insertion order and returns the first entity whose name matches, or null.
	 */
	public GOTEntity getEntityByName(EntityType entityType, String entityName) throws NavException {
		for (Iterator<GOTEntity> iterator = getEntityIdMap(entityType).values().iterator(); iterator.hasNext();) {
			GOTEntity entity = (GOTEntity) iterator.next();
			if (entity.getName().equals(entityName)) {
				return entity;
			}
		}
		return null;
	}

	public List<GOTProperty> getRefEntityPropertys(String entityId) throws VTDException {
		Objects.requireNonNull(entityId, "查找节点引用列表entityId为null");
		List<GOTProperty> propertys = new ArrayList<>();
		// The XPath is relative, and it is evaluated with each navigator first moved to its root,
		// so it matches Property elements anywhere inside an entity.
		String xpath = String.format(".//Property[@refentityid='%s']", entityId);
		// One AutoPilot is reused: it is rebound to each entity's navigator and its XPath is reset
		// once that entity is done.
		AutoPilot pilot = new AutoPilot();
		for (Iterator<Map<String, GOTEntity>> entityMapIterator = entityIdMaps.values().iterator(); entityMapIterator
				.hasNext();) {
			Map<String, GOTEntity> entityMap = entityMapIterator.next();
			for (Iterator<GOTEntity> entityIterator = entityMap.values().iterator(); entityIterator.hasNext();) {
				GOTEntity entity = entityIterator.next();
				VTDNav entityNav = entity.getEntityNav();
				entityNav.recoverNode(entityNav.getRootIndex());
				pilot.bind(entityNav);
				pilot.selectXPath(xpath);
				int index = -1;
				while ((index = pilot.evalXPath()) != -1) {
					// A Property's owning node is taken to be its grandparent element; a Property
					// without two ancestor elements raises ERPException.
					if (entityNav.toElement(VTDNav.PARENT) && entityNav.toElement(VTDNav.PARENT)) {
						GOTNode node = new GOTNode(entity, entityNav.getCurrentIndex());
						propertys.add(new GOTProperty(node, index));
					} else {
						throw new ERPException("Property结构错误！");
					}
					// Moving to the grandparent moves the shared cursor, so it is put back on the
					// matched Property before evalXPath continues from there.
					entityNav.recoverNode(index);
				}
				pilot.resetXPath();
			}
		}
		return propertys;
	}

	public List<GOTProperty> getRefInnerPropertys(String entityId, String innerId) throws VTDException {
		Objects.requireNonNull(entityId, "查找节点引用列表entityId为null");
		List<GOTProperty> propertys = new ArrayList<>();
		// With the cache on, no XPath runs. The copy keeps callers from changing the cached list,
		// but entities edited after caching are not reflected until the cache is rebuilt or
		// cleared.
		if (catchRefInnerId) {
			// The key follows the format used when the cache is built; entity "E1" with inner id
			// "I2" looks up "E1-I2".
			List<GOTProperty> list = catchRefInnerIdMap.get(entityId + "-" + innerId);
			if (list != null) {
				propertys.addAll(list);
			}
			return propertys;
		}
		// Matches only Property elements carrying both attributes with exactly these values, then
		// resolves owners the same way as getRefEntityPropertys.
		String xpath = String.format(".//Property[@%s='%s' and @%s='%s']", "refentityid", entityId,
				"refinnerid", innerId);
		AutoPilot pilot = new AutoPilot();
		for (Iterator<Map<String, GOTEntity>> entityMapIterator = entityIdMaps.values().iterator(); entityMapIterator
				.hasNext();) {
			Map<String, GOTEntity> entityMap = entityMapIterator.next();
			for (Iterator<GOTEntity> entityIterator = entityMap.values().iterator(); entityIterator.hasNext();) {
				GOTEntity entity = entityIterator.next();
				VTDNav entityNav = entity.getEntityNav();
				entityNav.recoverNode(entityNav.getRootIndex());
				pilot.bind(entityNav);
				pilot.selectXPath(xpath);
				int index = -1;
				while ((index = pilot.evalXPath()) != -1) {
					if (entityNav.toElement(VTDNav.PARENT) && entityNav.toElement(VTDNav.PARENT)) {
						GOTNode node = new GOTNode(entity, entityNav.getCurrentIndex());
						propertys.add(new GOTProperty(node, index));
					} else {
						throw new ERPException("Property结构错误！");
					}
					entityNav.recoverNode(index);
				}
				pilot.resetXPath();
			}
		}
		return propertys;
	}

	/**
	 * 删除实体
	 * 
	 * @param entity
	 * @throws VTDException
	 */
	public void removeEntity(GOTEntity entity) throws VTDException{
		// Removing the same entity twice appends it to the removed list twice, though the index
		// entry goes only once.
		getEntityIdMap(entity.getEntityType()).remove(entity.getId());
		removeEntitys.add(entity);
	}

	/**
	 * 获取删除节点列表
	 * 
	 * @return
	 */
	public List<GOTEntity> getRemoveEntitys() {
		return Collections.unmodifiableList(removeEntitys);
	}

	/**
	 * Starts by clearing the cache and switching it off. If any scan step throws, the flag stays
	 * false and getRefInnerPropertys goes back to scanning.
	 */
	public void catchRefInnerId() throws VTDException {
		clearCatchRefInnerId();
		// Selects every Property that has both reference attributes, whatever their values, so one
		// pass covers all lookups.
		String xpath = String.format(".//Property[@%s and @%s]", "refentityid", "refinnerid");
		AutoPilot pilot = new AutoPilot();
		for (Iterator<Map<String, GOTEntity>> entityMapIterator = entityIdMaps.values().iterator(); entityMapIterator
				.hasNext();) {
			Map<String, GOTEntity> entityMap = entityMapIterator.next();
			for (Iterator<GOTEntity> entityIterator = entityMap.values().iterator(); entityIterator.hasNext();) {
				GOTEntity entity = entityIterator.next();
				VTDNav entityNav = entity.getEntityNav();
				entityNav.recoverNode(entityNav.getRootIndex());
				pilot.bind(entityNav);
				pilot.selectXPath(xpath);
				int index = -1;
				while ((index = pilot.evalXPath()) != -1) {
					if (entityNav.toElement(VTDNav.PARENT) && entityNav.toElement(VTDNav.PARENT)) {
						GOTNode node = new GOTNode(entity, entityNav.getCurrentIndex());
						GOTProperty property=new GOTProperty(node, index);
						// Groups properties by the referenced entity and inner id read back
						// through GOTProperty, using the same "%s-%s" key that
						// getRefInnerPropertys builds.
						List<GOTProperty> refList = catchRefInnerIdMap
								.get(String.format("%s-%s", property.getRefEntityId(),property.getRefInnerId()));
						if (refList == null) {
							refList=new ArrayList<>();
							catchRefInnerIdMap.put(String.format("%s-%s", property.getRefEntityId(),property.getRefInnerId()), refList);
						}
						refList.add(property);
					} else {
						throw new ERPException("Property结构错误！");
					}
					entityNav.recoverNode(index);
				}
				pilot.resetXPath();
			}
		}
		// Turned on only after every entity has been scanned, so lookups never see a partly built
		// cache.
		catchRefInnerId = true;
	}

	/**
	 * Switches getRefInnerPropertys back to a live XPath scan on each call.
	 */
	public void clearCatchRefInnerId() {
		catchRefInnerIdMap.clear();
		catchRefInnerId = false;
	}

}
