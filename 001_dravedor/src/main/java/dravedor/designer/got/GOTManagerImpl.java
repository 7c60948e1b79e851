/*
 * Builds the designer's in-memory GOT model by reading every entity file of each type from the
 * layer chain, root layer first, so that a later group overwriting an id in typeEntityMap gives
 * the upper layer precedence. initialize rebuilds everything; reloadEntity, reached through
 * addEntity and removeEntity after one file changes, rereads only the files whose text contains
 * that id. Both build new maps and then assign the volatile fields, so a reader sees either the
 * previous map or the finished new one, and every rebuild ends with RefGOT.load over the merged
 * entities. Files that fail reading or validation are recorded in modelErrors, and any recorded
 * error turns on safe mode.
 */
package dravedor.designer.got;

import dravedor.designer.got.ref.RefGOT;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 设计器的GOT模型：层链中各层（自根层向上）的实体文件，方案层、方案插件层、扩展层中依次加上各方案、
 * 方案插件、扩展的实体文件；同一id的实体以上层（后读到）的为准。读不了的文件、根元素与类型不符或
 * 没有id的文件以及同一层中重复的id记为模型错误，有模型错误时为安全模式。
 * 每次载入后重建RefGOT中的引用关系。
 */
public class GOTManagerImpl implements GOTManager {

	private static Logger log = Logger.getLogger(GOTManagerImpl.class);

	// 实体类型->（实体id->实体元素）
	private volatile Map<EntityType, Map<String, Element>> typeEntityMap = new EnumMap<EntityType, Map<String, Element>>(EntityType.class);

	// 出错的文件->错误信息
	private volatile Map<String, Object> modelErrors = new LinkedHashMap<String, Object>();

	@Override
	public synchronized void initialize() {
		// Built in local maps and assigned to the fields only at the end, so concurrent getEntity
		// calls keep using the old model during the rebuild.
		Map<EntityType, Map<String, Element>> entitys = new EnumMap<EntityType, Map<String, Element>>(EntityType.class);
		Map<String, Object> errors = new LinkedHashMap<String, Object>();
		// Every EntityType gets a map, even one without files, so getEntitys(type) returns an
		// empty copy rather than relying on the null branch.
		for (EntityType entityType : EntityType.values()) {
			// LinkedHashMap keeps first-insertion order: an id redefined by an upper layer keeps
			// the position of its lowest definition but holds the upper element.
			Map<String, Element> typeEntitys = new LinkedHashMap<String, Element>();
			for (List<File> entityFiles : getEntityFileGroups(entityType)) {
				// Duplicates are detected per group only: the same id in two layers is the normal
				// override case, while the same id twice within one layer, solution, plugin or
				// extension is an error.
				Map<String, File> groupEntityFiles = new HashMap<String, File>();
				for (File entityFile : entityFiles) {
					Element entity = readEntity(entityFile, entityType, errors);
					if (entity == null) {
						continue;
					}
					String entityId = entity.attributeValue("id");
					if (groupEntityFiles.containsKey(entityId)) {
						// The file met second in the group is reported and skipped; which one that
						// is follows the iteration order of the group's file map.
						errors.put(entityFile.getAbsolutePath(), String.format("实体id%s与%s重复", entityId, groupEntityFiles.get(entityId).getAbsolutePath()));
						continue;
					}
					groupEntityFiles.put(entityId, entityFile);
					typeEntitys.put(entityId, entity);
				}
			}
			entitys.put(entityType, typeEntitys);
		}
		// Both fields are assigned inside this synchronized method, so initialize and the
		// synchronized reloadEntity cannot interleave their swaps.
		this.typeEntityMap = entitys;
		this.modelErrors = errors;
		for (Map.Entry<String, Object> error : errors.entrySet()) {
			log.warn(String.format("GOT模型错误：%s，%s", error.getKey(), error.getValue()));
		}
		// References are rebuilt from the merged map of all types, so RefGOT reflects exactly the
		// entities just published.
		RefGOT.load(getEntitys());
		log.info(String.format("GOT模型载入%s个实体，%s个错误", getEntitys().size(), errors.size()));
	}

	@Override
	public synchronized void destroy() {
		// Emptying modelErrors also ends safe mode; RefGOT is cleared to match the empty model.
		this.typeEntityMap = new EnumMap<EntityType, Map<String, Element>>(EntityType.class);
		this.modelErrors = new LinkedHashMap<String, Object>();
		RefGOT.clear();
	}

	@Override
	public boolean isSafeMode() {
		// A single model error, even one unreadable file, is enough to enter safe mode.
		return !this.modelErrors.isEmpty();
	}

	@Override
	public Element getEntity(String id) {
		// Types are searched in EnumMap order and the first type containing the id wins.
		for (Map<String, Element> typeEntitys : this.typeEntityMap.values()) {
			Element entity = typeEntitys.get(id);
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}

	@Override
	public Element getEntityByName(EntityType entityType, String name) {
		// Linear scan over a copy of the type map, returning the first match in insertion order;
		// name must be non-null because name.equals is called.
		for (Element entity : getEntitys(entityType).values()) {
			if (name.equals(entity.attributeValue("name"))) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * 返回副本，遍历时可保存、同步实体
	 */
	@Override
	public Map<String, Element> getEntitys(EntityType entityType) {
		// A type without a map, including null, which EnumMap.get accepts, yields an empty map
		// rather than null.
		Map<String, Element> typeEntitys = this.typeEntityMap.get(entityType);
		return typeEntitys == null ? Collections.<String, Element> emptyMap()
				: Collections.unmodifiableMap(new LinkedHashMap<String, Element>(typeEntitys));
	}

	@Override
	public Map<String, Element> getEntitys() {
		// If two types share an id, putAll lets the later type in EnumMap order overwrite the
		// earlier, the opposite of getEntity's first-match rule.
		Map<String, Element> entitys = new LinkedHashMap<String, Element>();
		for (Map<String, Element> typeEntitys : this.typeEntityMap.values()) {
			entitys.putAll(typeEntitys);
		}
		return Collections.unmodifiableMap(entitys);
	}

	/**
	 * 实体文件保存后，从层链中重新载入该实体（取最上层的定义）
	 * 
	 * @param type 实体类型名称，如Table
	 */
	@Override
	public void addEntity(String type, String entityId) {
		// type must be the exact name of an EntityType constant, otherwise valueOf throws
		// IllegalArgumentException.
		reloadEntity(EntityType.valueOf(type), entityId);
	}

	/**
	 * 实体文件删除后，从层链中重新载入该实体：下层仍有该实体时为下层的定义，否则从模型中移除
	 * 
	 * @param type 实体id
	 */
	@Override
	public void removeEntity(String type) {
		// The type is found by checking which type map currently holds the id; an id not in the
		// model causes no reload.
		for (Map.Entry<EntityType, Map<String, Element>> typeEntitys : this.typeEntityMap.entrySet()) {
			if (typeEntitys.getValue().containsKey(type)) {
				reloadEntity(typeEntitys.getKey(), type);
				return;
			}
		}
	}

	@Override
	public Map<String, Object> getModelErrors() {
		return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(this.modelErrors));
	}

	private synchronized void reloadEntity(EntityType entityType, String entityId) {
		Element reloadedEntity = null;
		// Starts from a copy of the current errors, so errors of unrelated files survive while
		// those of files touched here are refreshed.
		Map<String, Object> errors = new LinkedHashMap<String, Object>(this.modelErrors);
		// Text prefilter: only files containing id="<entityId>", e.g. id="sys.Customer", are
		// parsed.
		String idText = String.format("id=\"%s\"", entityId);
		for (List<File> entityFiles : getEntityFileGroups(entityType)) {
			for (File entityFile : entityFiles) {
				try {
					// Read failures are recorded for the file and the file is skipped.
					if (!FileUtils.readFileToString(entityFile, "UTF-8").contains(idText)) {
						continue;
					}
				} catch (IOException e) {
					errors.put(entityFile.getAbsolutePath(), e.getMessage());
					continue;
				}
				// The file's old error is removed before rereading, so a file that now parses
				// leaves modelErrors; readEntity records it again if it still fails.
				errors.remove(entityFile.getAbsolutePath());
				Element entity = readEntity(entityFile, entityType, errors);
				// Groups run from the root layer upward, so the last match, the topmost
				// definition, is kept; the id comparison drops files that only mention the id, for
				// example in a refentityid attribute.
				if (entity != null && entityId.equals(entity.attributeValue("id"))) {
					reloadedEntity = entity;
				}
			}
		}
		// Only the affected type's map is copied; the other type maps are shared with the previous
		// model, since nothing mutates a map after it is published.
		Map<EntityType, Map<String, Element>> entitys = new EnumMap<EntityType, Map<String, Element>>(this.typeEntityMap);
		Map<String, Element> typeEntitys = new LinkedHashMap<String, Element>(entitys.get(entityType));
		// No file defines the id any more, e.g. after deleting it from the only layer that had it,
		// so it leaves the model.
		if (reloadedEntity == null) {
			typeEntitys.remove(entityId);
		} else {
			typeEntitys.put(entityId, reloadedEntity);
		}
		entitys.put(entityType, typeEntitys);
		this.typeEntityMap = entitys;
		this.modelErrors = errors;
		// References are rebuilt for the whole model even for one changed entity, because any
		// other entity may refer to it.
		RefGOT.load(getEntitys());
	}

	/**
	 * 读实体文件，返回其根元素；出错时记入errors并返回null
	 */
	private Element readEntity(File entityFile, EntityType entityType, Map<String, Object> errors) {
		Element entity;
		try {
			// Only ERPException is caught here; its message becomes the error text for the file.
			entity = FileUtils.readFileToDocument(entityFile).getRootElement();
		} catch (ERPException e) {
			errors.put(entityFile.getAbsolutePath(), e.getMessage());
			return null;
		}
		// The root element name must equal the type name, e.g. a file in a Table group must have a
		// Table root element.
		if (!entityType.name().equals(entity.getName())) {
			errors.put(entityFile.getAbsolutePath(), String.format("根元素%s与实体类型%s不符", entity.getName(), entityType));
			return null;
		}
		// A missing or empty id makes the file unusable, since the model is keyed by id.
		if (entity.attributeValue("id") == null || entity.attributeValue("id").length() == 0) {
			errors.put(entityFile.getAbsolutePath(), "实体没有id");
			return null;
		}
		return entity;
	}

	/**
	 * 一种实体的文件，按层链自根层向上分组：每层一组，方案层、方案插件层、扩展层之后依次是各方案、方案插件、扩展各一组
	 */
	private List<List<File>> getEntityFileGroups(EntityType entityType) {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		List<LayerDefination> layers = new ArrayList<LayerDefination>();
		// Walks from the current top layer down through getLowerLayer until NO_MORE_LAYER,
		// inserting at index 0 so the list ends root first.
		LayerDefination layer = layerDefinationManager.getCurrentLayer();
		while (true) {
			layers.add(0, layer);
			if (LayerConstants.NO_MORE_LAYER.equals(layer.getLowerLayer()))
				break;
			layer = layerDefinationManager.getLayer(layer.getLowerLayer());
		}
		List<List<File>> groups = new ArrayList<List<File>>();
		for (LayerDefination layerDefination : layers) {
			// Each layer's own files form one group; the solution, plg and extension layers are
			// followed by one group per solution, per plugin of every solution, or per extension,
			// so these groups outrank their host layer. For root < solution layer < custom with
			// solutions a and b, the groups are root, solution layer, a, b, custom.
			groups.add(new ArrayList<File>(layerDefination.getEntityFiles(entityType).values()));
			String layerName = layerDefination.getLayerName();
			if (LayerConstants.SOLUTION_LAYER.equals(layerName)) {
				// The order of solutions, plugins or extensions follows the managers' lists and
				// decides which one wins when two define the same id.
				for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()) {
					groups.add(new ArrayList<File>(solution.getEntityFiles(entityType).values()));
				}
			} else if ("plg".equals(layerName)) {
				for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()) {
					for (SolutionPluginDefinition solutionPlugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
							.getSolutionPlugins(solution.getSolutionName())) {
						groups.add(new ArrayList<File>(solutionPlugin.getEntityFiles(entityType).values()));
					}
				}
			} else if (LayerConstants.SOLUTION_EXTENSION_LAYER.equals(layerName)) {
				for (SolutionExtensionDefinition extension : ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions()) {
					groups.add(new ArrayList<File>(extension.getEntityFiles(entityType).values()));
				}
			}
		}
		return groups;
	}
}
