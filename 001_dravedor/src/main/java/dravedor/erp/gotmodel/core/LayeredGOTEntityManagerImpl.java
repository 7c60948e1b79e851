/*
 * Resolves layered ERP entities. It classifies an entity by its Java package or by the leading
 * digits of its id, finds the layer that hosts an entity by walking from the current layer
 * downward, and builds form, report, data source and data type instances. Collaborators are
 * fetched from ObjectContainer on each call: LayerDefinationManager for layers, GOTManager for
 * entity metadata, and LayerClassLocator to turn a prefixed name into a class, which
 * ObjectContainer.newLayeredInstance then instantiates. Forms are the only objects kept, in a
 * per-instance cache keyed by form id, which clearFormsCache and clearFormCache empty.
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

public class LayeredGOTEntityManagerImpl implements LayeredGOTEntityManager {
	
	//按formId缓存的GongqiForm
	private Map<String, DravedorForm> formCache = new HashMap<String, DravedorForm>();

	/**
	 * 用全限定名称的Class获取对应EntityType
	 * 
	 * @param entityClass
	 */
	@Override
	public EntityType getEntityType(Class<?> entityClass) {
		// A null class gives null rather than an exception. A class outside the layers prefix, or
		// one whose last package segment is not a known folder, also gives null.
		if (entityClass == null) {
			return null;
		}
		String name = entityClass.getSimpleName();
		String packageName = entityClass.getPackage().getName();
		// Form and report classes sit in a folder named after the entity, and that folder is
		// dropped here. For "Form_Sales" (10 chars) in "dravedor.erp.layers.sys.forms.Sales", 10 -
		// 4 = 6 characters, ".Sales", are cut, leaving "...sys.forms"; Report_ uses 6 because its
		// prefix is two characters longer.
		if (name.startsWith("Form_")) {
			packageName = packageName.substring(0, packageName.length() - name.length() + 4);
		} else if (name.startsWith("Report_")) {
			packageName = packageName.substring(0, packageName.length() - name.length() + 6);
		}
		if (packageName.startsWith(GOTModelConstants.DRAVEDOR_STARDARD_GOT_CLASS_PACKAGE_PREFIX)) {
			// The last package segment names the entity kind; for example "tables" maps to Table
			// and "menuitems" to MenuItem.
			String folder = packageName.substring(packageName.lastIndexOf(".") + 1, packageName.length());
			if ("tables".equals(folder)) {
				return EntityType.Table;
			} else if ("classes".equals(folder)) {
				return EntityType.Class;
			} else if ("forms".equals(folder)) {
				return EntityType.Form;
			} else if ("reports".equals(folder)) {
				return EntityType.Report;
			} else if ("datatypes".equals(folder)) {
				return EntityType.DataType;
			} else if ("enums".equals(folder)) {
				return EntityType.Enum;
			} else if ("menuitems".equals(folder)) {
				return EntityType.MenuItem;
			}
		}
		return null;
	}
	
	/**
	 * 用EntityId字符串获取对应EntityType
	 * 
	 * @param entityId
	 */
	@Override
	public EntityType getEntityType(String entityId) {
		// Only the text after the last dot is classified, so a solution id such as "x.y.40001" and
		// a plain "40001" both give Form.
		String simpleEntityId;
		if (entityId.contains(".")) {
			simpleEntityId = entityId.substring(entityId.lastIndexOf(".") + 1);
		} else {
			simpleEntityId = entityId;
		}
			
		// The first two digits select the type; a prefix not listed, for example 70, throws an
		// ERPException instead of returning null.
		if (simpleEntityId.startsWith("10")) {
			return EntityType.Enum;
		} else if (simpleEntityId.startsWith("20")) {
			return EntityType.DataType;
		} else if (simpleEntityId.startsWith("30")) {
			return EntityType.Table;
		} else if (simpleEntityId.startsWith("40")) {
			return EntityType.Form;
		} else if (simpleEntityId.startsWith("50")) {
			return EntityType.MenuItem;
		} else if (simpleEntityId.startsWith("60")) {
			return EntityType.Menu;
		} else if (simpleEntityId.startsWith("73")) {
			return EntityType.Report;
		} else if (simpleEntityId.startsWith("80")) {
			return EntityType.Class;
		} else {
			throw new ERPException(ERPExceptionType.WARN, "entityId对应的EntityType不存在：" + entityId);
		}
	}

    @Override
	public String getEntityName(Class<?> entityClass) {
        return null;
    }


    /**
     * 获取实体的Hosting层
     * 从当前层开始逐层向下查找
	 * 注意：找不到时返回 Dravedor_ERP_No_More_Layer
	 * 
	 * @param entityType
	 * @param entityName
	 */
	@Override
	public String getEntityHostingLayer(EntityType entityType, String entityName) {
		// The walk starts at the current layer and follows each layer's lower-layer name. It ends
		// when the entity is found, when the lower layer is the Dravedor_ERP_No_More_Layer marker,
		// or when getLayer returns null; the last two cases both return the marker.
		LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);

		LayerDefination currentLayer = layerManager.getCurrentLayer();
		while (currentLayer != null) {
			boolean entityExist = entityExistsInLayer(entityType, entityName, currentLayer.getLayerName());
			if (entityExist) {
				return currentLayer.getLayerName();
			} else {
				String lowerLayerName = currentLayer.getLowerLayer();
				if (lowerLayerName.equals("Dravedor_ERP_No_More_Layer")) {
					break;
				}
				currentLayer = layerManager.getLayer(lowerLayerName);				
			}
		}
		return "Dravedor_ERP_No_More_Layer";
	}

    /**
     * 获取实体的Hosting解决方案，即EntityId最后一个"."之前的部分
     * 
     * @param entityId
     */
    @Override
    public String getEntityHostingSolution(String entityId) {
        // entityId must contain a dot: "x.y.40001" gives "x.y", while an id without a dot makes
        // lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
        return entityId.substring(0, entityId.lastIndexOf("."));
    }


	/**
	 * The type is mapped to an XML file under the layer's model dir; for example a Table named
	 * "Cust" becomes modelDir/got/datadictionary/tables/Cust.xml. A type without a case throws.
	 */
	private static boolean entityExistsInLayer(EntityType entityType, String entityName, String layer) {
		LayerDefination entityLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer);
		File entityFile = null;
		switch(entityType) {
			case Class:
				entityFile = new File(entityLayer.getLayerModelDir() + "/got/classes/" + entityName + ".xml");
				break;
			case Enum:
				entityFile = new File(entityLayer.getLayerModelDir() + "/got/datadictionary/enums/" + entityName + ".xml");
				break;
			case DataType:
				entityFile = new File(entityLayer.getLayerModelDir() + "/got/datadictionary/datatypes/" + entityName + ".xml");
				break;
			case Table:
				entityFile = new File(entityLayer.getLayerModelDir() + "/got/datadictionary/tables/" + entityName + ".xml");
				break;
			case Menu:
				entityFile = new File(entityLayer.getLayerModelDir() + "/got/menus/" + entityName + ".xml");
				break;
			case MenuItem:
				entityFile = new File(entityLayer.getLayerModelDir() + "/got/menuitems/" + entityName + ".xml");
				break;
			case Form:
				entityFile = new File(entityLayer.getLayerModelDir() + "/got/forms/" + entityName + ".xml");
				break;
			case Report:
				entityFile = new File(entityLayer.getLayerModelDir() + "/got/reports/" + entityName + ".xml");
				break;
			default:
				throw new ERPException(ERPExceptionType.WARN, String.format("不支持的GOT实体类型：%s", entityType));
		}
		//文件优先
		boolean exitEntity = entityFile.exists();
		// With no file, the GOTManager entity counts only if its modified layer is this layer, so
		// an entity known from another layer does not make this layer its host.
		if(!exitEntity) {
			//文件不存在时，再用名称获取对象
			GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, entityName);
			exitEntity = (entity != null && layer.equals(entity.getModifiedLayer()));		
		}
		return exitEntity;
	}

	@Override
	public DravedorForm getFormById(String formId) {
		return this.getFormById(formId, false);
	}
	
	@Override
	public DravedorForm getFormById(String formId, boolean ignoreCache) {
		// A cached form is returned as is. With ignoreCache true, a new instance is built,
		// initialised and put over the cached one, so later cached lookups see the new form.
		if (!ignoreCache && formCache.containsKey(formId)) {
			return formCache.get(formId);
		}
		String formName = ObjectContainer.getInstance(GOTManager.class).getForm(formId).getName();
		Class<?> formClass = getFormClass(formName);
		DravedorForm form = (DravedorForm) ObjectContainer.newLayeredInstance(formClass);
		// init() runs before the form is cached, so every form in the cache has been initialised.
		form.init();
		formCache.put(formId, form);
		return form;
	}

	@Override
	public <T extends DravedorForm> T getFormById(Class<T> formClass, String formId) {
		return null;
	}

	@Override
	public DravedorForm getFormByName(String formName) {
    	// The form id is found from its name through GOTManager, and the lookup then shares the
    	// id-keyed cache with getFormById.
    	String formId = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, formName).getId();
		return getFormById(formId);
	}
	
	/**
	 * 清除GongqiForm的Hash Map
	 */
	@Override
	public void clearFormsCache() {
		formCache.clear();
	}
	
    @Override
    public FormDataSource getFormDataSource(String formName, String datasourceName) {
    	String formFullClassName = getFormClass(formName).getName();
    	// Example: form class "dravedor.erp.layers.sys.forms.Sales.Form_Sales" with datasource
    	// "Lines" gives
    	// "dravedor.erp.layers.sys.forms.Sales.datasource.Form_Sales_DataSource_Lines".
    	String datasourceFullClassName = formFullClassName.substring(0, formFullClassName.lastIndexOf("."))
    			+ ".datasource"
    			+ formFullClassName.substring(formFullClassName.lastIndexOf(".")) + "_DataSource_" + datasourceName;
		// The derived name is resolved as a full class name through LayerClassLocator, not by type
		// and prefixed simple name as for forms and reports.
		Class<?> datasourceClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(datasourceFullClassName);
		return (FormDataSource) ObjectContainer.newLayeredInstance(datasourceClass);
	}

	private static Class<?> getFormClass(String formName) {
		// The Form_ prefix is added only when missing, so "Sales" and "Form_Sales" locate the same
		// class.
		if (!formName.startsWith("Form_")) {
			formName = "Form_" + formName;
		}
		Class<?> formClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Form, formName);
    	return formClass;
	}

    @Override
    public DravedorReport getReport(String reportName) {
    	// The prefix rule matches forms: "Sales" becomes "Report_Sales" before the lookup. A new
    	// report instance is created on each call, with no cache.
    	if (!reportName.startsWith("Report_")) {
    		reportName = "Report_" + reportName;
    	}
		Class<?> reportClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Report, reportName);
		return (DravedorReport) ObjectContainer.newLayeredInstance(reportClass);
	}
	
	@Override
	public DravedorString getStringDataType(String dataTypeName) {
		Class<?> dataTypeClass = getDataTypeClass(dataTypeName);
		// The cast throws ClassCastException if the named data type is not a DravedorString. The
		// decimal and component lookups behave the same way.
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
	
	private static Class<?> getDataTypeClass(String dataTypeName) {
    	// DataType_ is added when missing, so "Amount" and "DataType_Amount" find the same class;
    	// each data type getter creates a new instance per call.
    	if (!dataTypeName.startsWith("DataType_")) {
    		dataTypeName = "DataType_" + dataTypeName;
    	}
		Class<?> dataTypeClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.DataType, dataTypeName);
		return dataTypeClass;
	}


	@Override
	public void clearFormCache(String formId) {
		// Removing an id that is not cached leaves the map unchanged.
		formCache.remove(formId);
	}

	@Override
	public boolean isSolutionEntityId(String entityId) {
		// An id counts as a solution id only if it is longer than 8 characters and contains a dot:
		// "x.y.40001" (9) is one, while "a.40001" (7) and "40001" are not.
		if (entityId.length() > 8) {
			if (entityId.contains(".")) {
				return true;
			}			
		}
		return false;
	}
	
	@Override
	public boolean isSolutionEntityName(String entityName) {
		// Any dot marks a solution name, with no length check, unlike isSolutionEntityId.
		if (entityName.contains(".")) {
			return true;
		}
		return false;
	}
	
	/**
	 * 通过EntityId获取它的简单Name
	 * 如果是解决方案类型则返回简单名称，如果不是返回原名称
	 * @param entityType
	 * @param entityId
	 */
	@Override
	public String getEntitySimpleName(EntityType entityType, String entityId) {
		// The name comes from the entity GOTManager finds for the id. For a solution id it is cut
		// to the text after its last dot, but no DataType_, Form_ or Report_ prefix is removed
		// here.
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		String entityName = entity.getName();
		
		if(isSolutionEntityId(entityId)) {
			return entityName.substring(entityName.lastIndexOf(".") + 1,  entityName.length());
		}
		return entityName;
	}
	
    /**
     * 通过EntityName获取它的简单Name
     * 去掉EntityType的前缀，如：DataType_，Form_等
     * @param entityName
     */
    @Override
	public String getEntitySimpleName(String entityName) {
    	// A dot past the first character returns the text after the last dot, so "x.y.Form_Sales"
    	// gives "Form_Sales" with its prefix kept. A name starting with a dot falls through to
    	// prefix removal.
    	if(entityName.indexOf(".") > 0) {
    		String entitySimpleName = entityName.substring(entityName.lastIndexOf(".") + 1,  entityName.length());
    		return entitySimpleName;
    	} 
    	// The substring offsets equal the prefix lengths, 9 for DataType_, 5 for Form_ and 7 for
    	// Report_, so "DataType_Amount" gives "Amount"; other names come back unchanged.
    	if(entityName.startsWith("DataType_")) {
    		entityName = entityName.substring(9);
    	} else if (entityName.startsWith("Form_")) {
    		entityName = entityName.substring(5);
    	} else if (entityName.startsWith("Report_")) {
    		entityName = entityName.substring(7);
    	}
    	return entityName;
	}

    
	@Override
	public String getEntityHostingSolutionByName(String entityName) {
		return null;
	}
}
