/*
 * Resolves model entities (forms, reports, data types, tables and the like) to their type, hosting
 * layer or solution, and builds layered instances of them. Form, report and data type lookups
 * normalise the name with its "Form_", "Report_" or "DataType_" prefix, ask LayerClassLocator for
 * the class of that kind, and create the object through ObjectContainer.newLayeredInstance. Forms
 * found by id are also kept in a per-manager cache until one of the clear methods drops them.
 * Layer lookups walk from the current layer down through lower layers, checking model files on
 * disk and then GOTManager's record of the modifying layer.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.report.DravedorReport;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 多层GOT实体管理类
 * 
 *
 */
public class LayeredGOTEntityManagerImpl implements LayeredGOTEntityManager{

	/**
	 * Form cache keyed by form id. getFormById fills it, and clearFormsCache and clearFormCache
	 * empty it, so a changed form is only rebuilt after one of those calls or an ignoreCache
	 * lookup.
	 */
	private Map<String, DravedorForm> mapForms = new HashMap<String, DravedorForm>();
	
	@Override
	public EntityType getEntityType(Class<?> entityClass) {
		if (entityClass == null)
			return null;
		String name = entityClass.getSimpleName();
		String packageName = entityClass.getPackage().getName();
		// The cut removes the name's length minus the prefix, plus one for the dot. For example,
		// class Form_Cust (9 chars) in package "dravedor.erp.layers.sys.forms.cust" loses 9 - 4 =
		// 5 chars (".cust") and leaves "...forms".
		if (name.startsWith("Form_")){
			packageName = packageName.substring(0, packageName.length() - name.length() + 4);
		}else if (name.startsWith("Report_")){
			// Same rule for "Report_" (7 chars). Report_Sales (12 chars) drops 12 - 6 = 6 chars,
			// i.e. ".sales".
			packageName = packageName.substring(0, packageName.length() - name.length() + 6);
		}
		
		// Only classes under dravedor.erp.layers. get a type, chosen by the last package segment.
		// Any other package or folder, or a null class, yields null.
		if (packageName.startsWith("dravedor.erp.layers.")) {
			String folder = packageName.substring(packageName.lastIndexOf(".") + 1, packageName.length());
			if ("tables".equals(folder)){
				return EntityType.Table;
			}else if("classes".equals(folder)){
				return EntityType.Class;
			}else if("forms".equals(folder)){
				return EntityType.Form;
			}else if("reports".equals(folder)){
				return EntityType.Report;
			}else if("datatypes".equals(folder)){
				return EntityType.DataType;
			}else if("enums".equals(folder)){
				return EntityType.Enum;
			}else if("menuitems".equals(folder)){
				return EntityType.MenuItem;
			}
		}
		return null;
	}
	
	@Override
	public EntityType getEntityType(String entityId) {
		String simpleEntityId;
		if(entityId.contains(".")){
			simpleEntityId = entityId.substring(entityId.lastIndexOf(".")+1);
		}else{
			simpleEntityId = entityId;
		}
		
		if(simpleEntityId.startsWith("10")){
			return EntityType.Enum;
		}else if(simpleEntityId.startsWith("20")){
			return EntityType.DataType;
		}else if(simpleEntityId.startsWith("30")){
			return EntityType.Table;
		}else if(simpleEntityId.startsWith("40")){
			return EntityType.Form;
		}else if(simpleEntityId.startsWith("50")){
			return EntityType.MenuItem;
		}else if(simpleEntityId.startsWith("60")){
			return EntityType.Menu;
		}else if(simpleEntityId.startsWith("73")){
			return EntityType.Report;
		}else if(simpleEntityId.startsWith("80")){
			return EntityType.Class;
		}		
		
		// Unlike the Class overload, an unknown id throws rather than returning null, so callers
		// must pass a well-formed id.
		throw new ERPException(ERPExceptionType.WARN, "entityId对应的EntityType不存在：" + entityId);
		
		
	}
	
	@Override
	public String getEntityHostingLayer(EntityType entityType, String entityName) {
		LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination currentLayer = layerManager.getCurrentLayer();
		while (currentLayer != null) {
			if (isEntityInLayer(entityType, entityName, currentLayer.getLayerName())){
				return currentLayer.getLayerName();
			}
			String lowerLayerName = currentLayer.getLowerLayer();
			if (lowerLayerName.equals("Dravedor_ERP_No_More_Layer")){
				break;
			}
			currentLayer = layerManager.getLayer(lowerLayerName);
		}
		
		return "Dravedor_ERP_No_More_Layer";
	}
	
	/**
	 * Builds the expected XML path for the entity type under the layer's model directory. A Menu
	 * is looked up under got/menus, and any type without a case throws.
	 */
	private static boolean isEntityInLayer(EntityType entityType, String entityName, String layer) {
		LayerDefination entityLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer);
		File entityFile = null;
		switch (entityType) {
		case Class:
			entityFile = new File(entityLayer.getLayerModelDir() + "/got/classes/" + entityName + ".xml");
			break;
		case DataType:
			entityFile = new File(entityLayer.getLayerModelDir() + "/got/datadictionary/datatypes/" + entityName + ".xml");
			break;
		case Enum:
			entityFile = new File(entityLayer.getLayerModelDir() + "/got/datadictionary/enums/" + entityName + ".xml");
			break;
		case Table:
			entityFile = new File(entityLayer.getLayerModelDir() + "/got/datadictionary/tables/" + entityName + ".xml");
			break;
		case Form:
			entityFile = new File(entityLayer.getLayerModelDir() + "/got/forms/" + entityName + ".xml");
			break;
		case Menu:
			entityFile = new File(entityLayer.getLayerModelDir() + "/got/menus/" + entityName + ".xml");
			break;
		case MenuItem:
			entityFile = new File(entityLayer.getLayerModelDir() + "/got/menuitems/" + entityName + ".xml");
			break;
		case Report:
			entityFile = new File(entityLayer.getLayerModelDir() + "/got/reports/" + entityName + ".xml");
			break;
		default:
			throw new ERPException(ERPExceptionType.WARN, String.format("不支持的GOT实体类型：%s", entityType));
		}
		boolean exitEntity = entityFile.exists();
		// A missing file is not final: the entity still counts as in this layer if GOTManager
		// knows it and records this layer as the one that modified it.
		if (!exitEntity){
			GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
			GOT_Entity entity = gotManager.getEntityByName(entityType, entityName);
			exitEntity = entity != null && layer.equals(entity.getModifiedLayer());
		}
		return exitEntity;
	}
	
	@Override
	public DravedorForm getFormById(String formId) {
		return getFormById(formId, false);
	}

	@Override
	public DravedorForm getFormById(String formId, boolean ignoreCache) {
		if (!ignoreCache && mapForms.containsKey(formId))
			return mapForms.get(formId);
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// The id is turned into a name through GOTManager because classes are located by name, not
		// by id.
		String formName = gotManager.getForm(formId).getName();

		Class<?> formClass = getFormClass(formName);
		
		DravedorForm form = (DravedorForm) ObjectContainer.newLayeredInstance(formClass);
		mapForms.put(formId, form);
		return form;
	}
	
	@Override
	public <T extends DravedorForm> T getFormById(Class<T> formClass, String formId) {
		// 尚未实现，始终返回null
		return null;
	}
	
	@Override
	public DravedorForm getFormByName(String formName) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		String formId = gotManager.getEntityByName(GOT_Form.class, formName).getId();
		return getFormById(formId);
	}

	@Override
	public void clearFormsCache() {
		mapForms.clear();
	}
	
	@Override
	public FormDataSource getFormDataSource(String formName, String dataSourceName) {
		String formFullClassName = getFormClass(formName).getName();
		String dsFullClassName = formFullClassName.substring(0, formFullClassName.lastIndexOf(".")) + 
				".datasource" + formFullClassName.substring(formFullClassName.lastIndexOf(".")) + 
				"_DataSource_" + dataSourceName;
		Class<?> dataSourceClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(dsFullClassName);
		return (FormDataSource) ObjectContainer.newLayeredInstance(dataSourceClass);
	}
	
	/**
	 * Accepts names with or without the "Form_" prefix, so "Cust" and "Form_Cust" resolve to the
	 * same class.
	 */
	private static Class<?> getFormClass(String formName) {
		if (!formName.startsWith("Form_"))
			formName = "Form_" + formName;
		Class<?> formClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(
				LayerClassType.Form, formName);
		return formClass;
	}
	
	@Override
	public DravedorReport getReport(String reportName) {
		if (!reportName.startsWith("Report_"))
			reportName = "Report_" + reportName;
		Class<?> reportClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(
				LayerClassType.Report, reportName);
		return (DravedorReport) ObjectContainer.newLayeredInstance(reportClass);
	}
	
	@Override
	public DravedorString getStringDataType(String dataTypeName) {
		Class<?> dataTypeClass = getDataTypeClass(dataTypeName);
		return (DravedorString) ObjectContainer.newLayeredInstance(dataTypeClass);
	}

	@Override
	public DravedorDecimal getDecimalDataType(String dataTypeName) {
		Class<?> dataTypeClass = getDataTypeClass(dataTypeName);
		return (DravedorDecimal) ObjectContainer.newLayeredInstance(dataTypeClass);
	}

	@Override
	public DravedorComponent getComponentDataType(String dataTypeName) {
		Class<?> dataTypeClass = getDataTypeClass(dataTypeName);
		return (DravedorComponent) ObjectContainer.newLayeredInstance(dataTypeClass);
	}
	
	/**
	 * Shared by the three data type getters. Each getter casts the result to its own type, so the
	 * named data type must actually be of that kind or the cast fails.
	 */
	private static Class<?> getDataTypeClass(String dataTypeName) {
		if (!dataTypeName.startsWith("DataType_"))
			dataTypeName = "DataType_" + dataTypeName;
		Class<?> dataTypeClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(
				LayerClassType.DataType, dataTypeName);
		return dataTypeClass;
	}

	@Override
	public void clearFormCache(String formId) {
		mapForms.remove(formId);
	}

	@Override
	public boolean isSolutionEntityId(String entityId) {
		if (entityId.length() > 8){
			if (entityId.contains(".")){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isSolutionEntityName(String entityName) {
		if (entityName.contains(".")){
			return true;
		}
		return false;
	}
	
	@Override
	public String getEntitySimpleName(EntityType entityType, String entityId) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Entity entity = gotManager.getEntity(entityId);
		String entityName = entity.getName();
		if (isSolutionEntityId(entityId))
			return entityName.substring(entityName.lastIndexOf(".") + 1, entityName.length());
		return entityName;
	}
	
	@Override
	public String getEntitySimpleName(String entityName) {
		// The check is indexOf > 0, so a leading dot alone does not count. When a dot is present,
		// the prefix is not stripped: "sol.Form_Cust" becomes "Form_Cust", while "Form_Cust"
		// becomes "Cust".
		if (entityName.indexOf(".") > 0){
			String entitySimpleName = entityName.substring(entityName.lastIndexOf(".") + 1, entityName.length());
			return entitySimpleName;
		}
		if (entityName.startsWith("DataType_")){
			entityName = entityName.substring("DataType_".length());
		}else if (entityName.startsWith("Form_")){
			entityName = entityName.substring("Form_".length());
		}else if (entityName.startsWith("Report_")){
			entityName = entityName.substring("Report_".length());
		}
		return entityName;
	}
	
	@Override
	public String getEntityHostingSolution(String entityId) {
		return entityId.substring(0, entityId.lastIndexOf("."));
	}
	
	public String getEntityHostingSolution(Class<?> entityClass) {
		// Takes the package prefix before ".layers.", e.g. "sol.x.layers.base.tables" gives
		// "sol.x". A package without that marker throws, because indexOf returns -1.
		String packageName = entityClass.getPackage().getName();
		return packageName.substring(0, packageName.indexOf(".layers."));
	}

	@Override
	public String getEntityHostingSolutionByName(String entityName) {
		return null;
	}

	@Override
	public String getEntityName(Class<?> entityClass) {
		return null;
	}
}
