/*
 * Keeps parsed model entities in memory, keyed first by entity type and then by ID, with a second
 * per-type map from entity name to ID, and answers lookups from these two maps. initialize
 * rebuilds both maps from the located files of eight entity types. loadEntitys parses files in
 * parallel fork/join tasks and merges the results, and unloadEntitys removes entries and drops the
 * Hibernate mappings of removed tables. After these changes, startGOTAsyncTask replaces two global
 * cache entries with submitted background work: a compressed JSON form of the model and a list of
 * table 1:N relations. Name lookups resolve name to ID to entity, so both maps must change
 * together.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerListener;
import dravedor.erp.framework.core.ServerListenerManager;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaRunningStatus;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.load.FormObjectStandard;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.RecursiveTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 解析层模型管理接口实现
 */
public class GOTManagerImpl implements GOTManager {

	private Logger log = Logger.getLogger(GOTManagerImpl.class);
	/**
	 * 实体信息，key:实体类型，key:实体ID
	 */
	private Map<EntityType, Map<String, GOT_Entity>> typeEntityMap = new HashMap<EntityType, Map<String,GOT_Entity>>();
	/**
	 * 实体ID与名称映射，key:实体类型，key:实体名称
	 */
	private Map<EntityType, Map<String, String>> typeNameIdMap = new HashMap<EntityType, Map<String,String>>();
	/**
	 * 服务器启动监听是否已注册
	 */
	private boolean serverListenerAdded = false;

	@Override
	public synchronized void initialize(){
		// Fresh maps are assigned before loading, so entities from earlier loads are discarded
		// rather than merged with the new ones.
		typeEntityMap = new HashMap<EntityType, Map<String,GOT_Entity>>();
		typeNameIdMap = new HashMap<EntityType, Map<String,String>>();
		List<File> entityXmlFiles = new ArrayList<>();
		GOTLocator gotLocator = ObjectContainer.getInstance(GOTLocator.class);
		entityXmlFiles.addAll(gotLocator.getEntityFiles(EntityType.Enum).values());
		entityXmlFiles.addAll(gotLocator.getEntityFiles(EntityType.DataType).values());
		entityXmlFiles.addAll(gotLocator.getEntityFiles(EntityType.Table).values());
		entityXmlFiles.addAll(gotLocator.getEntityFiles(EntityType.Form).values());
		entityXmlFiles.addAll(gotLocator.getEntityFiles(EntityType.MenuItem).values());
		entityXmlFiles.addAll(gotLocator.getEntityFiles(EntityType.Menu).values());
		entityXmlFiles.addAll(gotLocator.getEntityFiles(EntityType.Class).values());
		entityXmlFiles.addAll(gotLocator.getEntityFiles(EntityType.Report).values());
		
		// loadEntitys is synchronized on the same object, so this call re-enters the lock already
		// held by initialize.
		loadEntitys(entityXmlFiles);
		
		// A listener is added on the first call only; when the server starts it forces the GOT task,
		// because loads done before startup skip it.
		if (serverListenerAdded){
			return;
		}
		// The flag is set under the initialize lock before registering, so repeated initialize
		// calls never add a second listener.
		serverListenerAdded = true;
		ObjectContainer.getInstance(ServerListenerManager.class).addListener(new ServerListener() {
			
			@Override
			public void serverStopping() {
				
			}
			
			@Override
			public void serverStarted() {
				// Passes force so the JSON and relation task runs even if ServerStat does not yet
				// report the server as started.
				startGOTAsyncTask(true);
			}
		});
	}
	
	@Override
	public void reInitializeGlobal(){
		// The table names are copied into a new list before initialize swaps out the maps, and
		// their dynamic mappings are removed only in the current data area's session factory.
		DravedorHibernateSessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class);
		sessionFactory.new_refreshDynamicRemoveXML(new ArrayList<>(this.typeNameIdMap.get(EntityType.Table).keySet()));
		
		initialize();
		startGOTAsyncTask(false);
		// The layer class locator is reset only after the model has been reloaded.
		ObjectContainer.getInstance(LayerClassLocator.class).resetAll();
	}
	
	@Override
	public void reInitializeSolution(String solutionName){
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		if (!solutionDefinitionManager.solutionExists(solutionName)){
			throw new ERPException(ERPExceptionType.INFO, String.format("初始化方案%s不存在", solutionName));
		}
		SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
		SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		
		if (extensionDefinitionManager.solutionExtensionExists(solutionName)){
			SolutionExtensionDefinition extensionDefinition = extensionDefinitionManager.getSolutionExtension(solutionName);
			if (extensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source){
				throw new ERPException(ERPExceptionType.INFO, String.format("初始化方案%s扩展非源码形式部署，无法初始化", solutionName));
			}
			ObjectContainer.getInstance(SolutionExtensionManager.class).reloadSolutionExtension(solutionName);
		}else{
			if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source){
				throw new ERPException(ERPExceptionType.INFO, String.format("初始化方案%s非源码形式部署，无法初始化", solutionName));
			}
			ObjectContainer.getInstance(SolutionManager.class).reloadSolution(solutionName);
		}
		
		// Forced, so the JSON bytes and relations are rebuilt whatever the server start state.
		startGOTAsyncTask(true);
	}
	
	@Override
	public void reInitializeForm(String formId){
		// An unknown formId returns silently; a known form is reparsed from the file located by
		// its name and stored under the same ID.
		GOT_Form form = this.getForm(formId);
		if (form == null){
			return;
		}
		File formXml = ObjectContainer.getInstance(GOTLocator.class).getEntityFile(EntityType.Form, form.getName());
		GOTEntityParser entityParser = ObjectContainer.getInstance(GOTEntityParser.class);
		form = entityParser.parser(GOT_Form.class,formXml);
		this.typeEntityMap.get(EntityType.Form).put(formId, form);
		//重置自定义类
		ObjectContainer.getInstance(LayerClassLocator.class).resetAll();
		//实体信息缓存清除
		ObjectContainer.getInstance(LayeredGOTEntityManager.class).clearFormCache(formId);
		//FormObjectStandard缓存清除
		CacheHelper.removeGlobalCache(FormObjectStandard.class, formId);
		//重新创建表单实例
		ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId, true);
	}

	@Override
	public byte[] getGOTJSONByte() {
		// Reads the global cache entry that startGOTAsyncTask stores under "GOTBytes"; that entry
		// is set only when startGOTAsyncTask gets past its started/force check.
		return (byte[])CacheHelper.getGlobalCache(GOTManager.class, "GOTBytes");
	}
	
	@Override
	public GOT_Entity getEntity(String entityId) {
		// A null or blank ID returns null before any type lookup; otherwise the type comes from
		// LayeredGOTEntityManager, not from this class's maps.
		if(StringUtils.isBlank(entityId)){
			return null;
		}
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
		return typeEntityMap.get(entityType).get(entityId);
	}
	
	@Override
	public <T extends GOT_Entity> T getEntity(Class<T> entityClass, String entityId) {
		// Returns null when no entity of that type has been loaded or the ID is absent. It throws
		// an ERROR ERPException when the stored entity is not an instance of entityClass.
		EntityType entityType = getEntityType(entityClass);
		Map<String, GOT_Entity> entitys = typeEntityMap.get(entityType);
		if (entitys != null){
			GOT_Entity entity = entitys.get(entityId);
			if (entity != null && !entityClass.isAssignableFrom(entity.getClass())){
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s实体%s节点实际类型%s与预期类型%s不一致", entityType.name(),entityId,entity.getClass().getName(),entityClass.getName()));
			}
			return (T) entity;
		}
		return null;
	}

	@Override
	public GOT_Entity getEntityByName(EntityType entityType, String entityName) {
		// An unknown name yields a null ID, and getEntity returns null for it through its blank
		// check.
		Map<String, String> nameIdMapping = this.typeNameIdMap.get(entityType);
		if (nameIdMapping != null){
			return getEntity(nameIdMapping.get(entityName));
		}
		return null;
	}

	@Override
	public <T extends GOT_Entity> T getEntityByName(Class<T> entityClass, String entityName) {
		EntityType entityType = getEntityType(entityClass);
		Map<String, String> nameIdMapping = this.typeNameIdMap.get(entityType);
		if (nameIdMapping != null){
			return getEntity(entityClass, nameIdMapping.get(entityName));
		}
		return null;
	}
	
	@Override
	public synchronized Collection<GOT_Entity> getEntitys(EntityType entityType) {
		Map<String, GOT_Entity> entitys =  typeEntityMap.get(entityType);
		if (entitys != null && !entitys.isEmpty()){
			// This is a read-only copy of the map values taken under the lock, so later loads and
			// unloads do not show through it.
			return Collections.unmodifiableCollection(new ArrayList<GOT_Entity>(entitys.values()));
		}
		return Collections.emptyList();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T extends GOT_Entity> List<T> getEntitys(Class<T> entityClass) {
		// Filters by class because each type map can hold several subclasses. For example,
		// GOT_DataTypeEnum.class maps to the DataType type, and only enum data types are returned.
		List<T> entityList = new ArrayList<>();
		Collection<GOT_Entity> entitys = getEntitys(getEntityType(entityClass));
		for(GOT_Entity entity : entitys){
			if (entityClass.isAssignableFrom(entity.getClass())){
				entityList.add((T) entity);
			}
		}
		return entityList;
	}
	
	/**
	 * 根据实体类获取实体类型
	 * @param entityClass
	 * @return
	 */
	private EntityType getEntityType(Class<? extends GOT_Entity> entityClass){
		// Checks run in a fixed order and the first matching base class decides the type. A class
		// outside the eight handled bases throws an ERROR ERPException.
		EntityType entityType;
		if(GOT_Enum.class.isAssignableFrom(entityClass)){
			entityType = EntityType.Enum;
		}else if(GOT_DataType.class.isAssignableFrom(entityClass)){
			entityType = EntityType.DataType;
		}else if(GOT_Table.class.isAssignableFrom(entityClass)){
			entityType = EntityType.Table;
		}else if(GOT_Form.class.isAssignableFrom(entityClass)){
			entityType = EntityType.Form;
		}else if(GOT_MenuItem.class.isAssignableFrom(entityClass)){
			entityType = EntityType.MenuItem;
		}else if(GOT_Menu.class.isAssignableFrom(entityClass)){
			entityType = EntityType.Menu;
		}else if(GOT_Class.class.isAssignableFrom(entityClass)){
			entityType = EntityType.Class;
		}else if(GOT_Report.class.isAssignableFrom(entityClass)){
			entityType = EntityType.Report;
		}else{
			throw new ERPException(ERPExceptionType.ERROR, String.format("不支持的实体节点类%s", entityClass.getName()));
		}
		return entityType;
	}
	
	@Override
	public GOT_Enum getEnum(String enumId) {
		return this.getEntity(GOT_Enum.class, enumId);
	}
	
	@Override
	public GOT_DataType getDataType(String dataTypeId) {
		return this.getEntity(GOT_DataType.class, dataTypeId);
	}
	
	@Override
	public GOT_Table getTable(String tableId) {
		return this.getEntity(GOT_Table.class, tableId);
	}
	
	@Override
	public GOT_Form getForm(String formId) {
		return this.getEntity(GOT_Form.class, formId);
	}
	
	@Override
	public GOT_MenuItem getMenuItem(String menuItemId) {
		return this.getEntity(GOT_MenuItem.class, menuItemId);
	}

	@Override
	public GOT_Menu getMenu(String menuId) {
		return this.getEntity(GOT_Menu.class, menuId);
	}
	
	@Override
	public GOT_Report getReport(String reportId) {
		return this.getEntity(GOT_Report.class, reportId);
	}

	@Override
	public synchronized void loadEntitys(Collection<File> entityFiles) {
		
		long timeMillis= System.currentTimeMillis();
		
		/**
		 * 模型加载任务，根据传入实体文件列表进行拆分
		 */
		class LoadEntityTask extends RecursiveTask<List<GOT_Entity>>{
			private List<File> entityFiles;
			
			LoadEntityTask(List<File> entityFiles) {
				// Copies the list because the halves passed in are subList views of the parent
				// task's list.
				this.entityFiles = new ArrayList<File>(entityFiles);
			}
			
			@Override
			protected List<GOT_Entity> compute() {
				if(this.entityFiles.size() <= 10){
					GOTEntityParser entityParser = ObjectContainer.getInstance(GOTEntityParser.class);
					Collection<? extends GOT_Entity> entitys = entityParser.parser(this.entityFiles);
					// Returned as a new ArrayList so the parent can addAll the right half's
					// results into it.
					return new ArrayList<>(entitys);
				}
				//拆分文件列表并开启新的子任务
				LoadEntityTask leftTask = new LoadEntityTask(this.entityFiles.subList(0, this.entityFiles.size() / 2));
				leftTask.fork();
				LoadEntityTask rightTask = new LoadEntityTask(this.entityFiles.subList(this.entityFiles.size() / 2, this.entityFiles.size()));
				rightTask.fork();
				
				//合并子任务结果并返回
				List<GOT_Entity> result = leftTask.join();
				result.addAll(rightTask.join());
				return result;
			}
		}
		
		List<GOT_Entity> entitys = ExecutorServiceUtils.invoke(new LoadEntityTask(new ArrayList<File>(entityFiles)));
		List<GOT_Table> tableEntitys = new ArrayList<GOT_Table>();
		//根据类型将实体添加到typeEntityMap，以及typeNameIdMap中
		for(GOT_Entity entity : entitys){
			EntityType entityType = entity.getEntityType();
			Map<String, GOT_Entity> entityMap = typeEntityMap.get(entityType);
			// Per-type maps are created on first use, so a type with no loaded entities has no
			// map, and lookups for it return null or an empty list.
			if (entityMap == null){
				entityMap = new HashMap<String, GOT_Entity>();
				typeEntityMap.put(entityType, entityMap);
			}
			Map<String, String> entityNameIdMap = typeNameIdMap.get(entityType);
			if (entityNameIdMap == null){
				entityNameIdMap = new HashMap<String, String>();
				typeNameIdMap.put(entityType, entityNameIdMap);
			}
			
			entityMap.put(entity.getId(), entity);
			entityNameIdMap.put(entity.getName(), entity.getId());
			
			// Tables are collected during the merge so that Hibernate mappings are refreshed once,
			// after all entities are in the maps.
			if (entityType == EntityType.Table){
				//如果是数据层表，则记录，后面用来刷新各个数据实体Hibernate相关缓存
				tableEntitys.add((GOT_Table) entity);
			}
		}
		
		//异步转JSON和计算实体、子实体关系
		startGOTAsyncTask(false);
		
		//更新全局hibernate类
		refreshHibernate(tableEntitys);
		
		this.log.debug(String.format("解析层模型耗时%sms", (System.currentTimeMillis() - timeMillis)));
	}
	
	/**
	 * 刷新全局hibernate类
	 * @param tables
	 */
	private void refreshHibernate(Collection<GOT_Table> tables){
		// Every data area except uninitialized ones gets new_refreshDynamicXML with the loaded
		// table names; an empty or null list does nothing.
		if (tables == null || tables.isEmpty()){
			return;
		}
		
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		for (DataArea dataArea : dataAreas){
			if (dataArea.getRunningStatus() == DataAreaRunningStatus.Uninitialized){
				continue;
			}
			List<String> tableNames = new ArrayList<>();
			for (GOT_Table table : tables){
				tableNames.add(table.getName());
			}
			DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			sessionFactory.new_refreshDynamicXML(tableNames);
		}
	}

	@Override
	public synchronized void unloadEntitys(Map<EntityType, Set<String>> entityIds) {
		
		/**删除缓存**/
		List<String> tableNames = new ArrayList<>();
		// Every table ID is resolved to a name before any change is made, so an unknown table ID
		// throws with the maps and Hibernate mappings left untouched.
		if(entityIds.containsKey(EntityType.Table)&&entityIds.get(EntityType.Table).size()>0){
			Set<String> tableIdSet = entityIds.get(EntityType.Table);
			for(String tableId:tableIdSet){
				GOT_Table table = this.getTable(tableId);
				if(table==null){
					throw new ERPException(String.format("表%s实体不存在", tableId));
				}
				tableNames.add(table.getName());
			}
			Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
			for (DataArea dataArea : dataAreas){
				if (dataArea.getRunningStatus() == DataAreaRunningStatus.Uninitialized){
					continue;
				}
				DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
				sessionFactory.new_refreshDynamicRemoveXML(tableNames);
			}
		}
		// Entries are removed from the map of the key's type, and the name entry is removed by the
		// entity's name. IDs that getEntity cannot find are logged and skipped.
		for(Map.Entry<EntityType, Set<String>> entry : entityIds.entrySet()){
			Set<String> entityIdSet = entry.getValue();
			for(String entityId : entityIdSet){
				GOT_Entity entity = this.getEntity(entityId);
				if(entity==null){
					log.warn(String.format("%s实体节点%s不存在", entry.getKey().name(), entityId));
					continue;
				}
				this.typeEntityMap.get(entry.getKey()).remove(entity.getId());
				this.typeNameIdMap.get(entry.getKey()).remove(entity.getName());
			}
		}
		//重置自定义类
		ObjectContainer.getInstance(LayerClassLocator.class).resetAll();
		//清除表单实例
		ObjectContainer.getInstance(LayeredGOTEntityManager.class).clearFormsCache();
		//异步转JSON和计算实体、子实体关系
		startGOTAsyncTask(false);
	}
	
	/**
	 * 开始GOT异步计算任务
	 * @param force 是否强制，忽略服务器启动状态
	 */
	private void startGOTAsyncTask(boolean force){
		// Without force, nothing runs until the server has started.
		if (!ServerStat.getStat().isStarted() && !force){
			return;
		}
		// Each entry is removed and then replaced with a new submission, so readers do not see a
		// result computed from the model before the change.
		CacheHelper.removeGlobalCache(GOTManager.class, "GOTBytes");
		CacheHelper.putGlobalCache(GOTManager.class, "GOTBytes", ExecutorServiceUtils.submit(new Callable<byte[]>() {
			
			@Override
			public byte[] call() {
				long timeMillis = System.currentTimeMillis();
				// Both background tasks read the model through the GOTManager in ObjectContainer
				// when they run, so they see the maps as they are at that moment.
				String jsonGot = ObjectContainer.getInstance(GOTJSONTranslator.class).translator();
				byte[] bytes = ZipUtil.compress(jsonGot);
				log.debug(String.format("GOT转换JSON完成耗时%sms", (System.currentTimeMillis() - timeMillis)));
				return bytes;
			}
		}));
		
		//异步计算实体、子实体关系
		CacheHelper.removeGlobalCache(GOTManager.class, Relation1N.class);
		CacheHelper.putGlobalCache(GOTManager.class, Relation1N.class, ExecutorServiceUtils.submit(new Callable<List<Relation1N>>(){
			@Override
			public List<Relation1N> call() throws Exception {
				long timeMillis = System.currentTimeMillis();

				// Keys are "mainName&tableName", so only the first relation found for each pair is
				// kept, in discovery order. For example, main table Order with related table
				// OrderLine gives the key "Order&OrderLine".
				Map<String, Relation1N> relations = new LinkedHashMap<>();
				
				Collection<GOT_DataType> dataTypes = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_DataType.class);
				for (GOT_DataType dataType : dataTypes){
					// Only string data types that have a main table and a data type relation
					// produce relations.
					if (dataType.getDravedorDataType() != DravedorDataType.TypeString){
						continue;
					}
					
					GOT_DataTypeString dataTypeString = (GOT_DataTypeString)dataType;
					//处理父表
					if (!dataTypeString.hasMainTable() || dataTypeString.getDataTypeRelation() == null){
						continue;
					}
					
					GOT_Table mainTable = dataTypeString.getRefTable();

					//处理子表
					List<GOT_DataType> subDataTypes = dataType.getSubDataTypes();
					// For each sub data type, every table except the main table is scanned. A
					// table is related when any of its extended fields has the sub type's data
					// type kind and extends the sub type's ID.
					for (GOT_DataType subDataType : subDataTypes){
						Collection<GOT_Table> tables = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class);
						for (GOT_Table table : tables){
							if (table.getId().equals(mainTable.getId())){
								continue;
							}
							boolean relatedTable = false;
							List<GOT_Table.TableField> tableFields = table.getTableFields();
							for (GOT_Table.TableField tableField : tableFields){
								if (!tableField.hasExtends()){
									continue;
								}
								if (subDataType.getDravedorDataType() == tableField.getDravedorDataType() && tableField.getExtendsEntity().getId().equals(subDataType.getId())){
									relatedTable = true;
									break;
								}
							}

							if (relatedTable){
								String key = new StringBuilder(String.valueOf(mainTable.getName())).append("&").append(table.getName()).toString();
								if (relations.containsKey(key)){
									continue;
								}
								Relation1N relation = new Relation1N();
								relation.name = mainTable.getName();
								relation.label = mainTable.getLabel();
								relation.Nname = table.getName();
								relation.Nlabel = table.getLabel();
								relations.put(key, relation);
							}
						}
					}
				}
				log.debug(String.format("Relation1N计算完成耗时%sms", (System.currentTimeMillis() - timeMillis)));
				return new ArrayList<>(relations.values());
			}
			
		}));
	}
}
