/*
 * Static lookups against the GOT model, reached through singletons in ObjectContainer: GOTManager
 * finds entities by id or by type and name, and LayeredGOTEntityManager maps a Java class to its
 * GOT entity type and name. Class-based methods chain these, going from class to type and name,
 * then to the entity and its id, then to the typed enum, table or form. Label and value helpers
 * build on those lookups, and the last two methods read named properties out of dom4j XML
 * elements.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeBoolean;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.Collection;

import org.dom4j.Element;

/**
 * GOT帮助类，所有方法使用静态方法实现。
 *
 */
public class GOTHelper{

	/**
	 * 使用formId获取表单Label
	 * 
	 * @param formId
	 * @return
	 */
	public static String getLabelByForm(String formId) {
		// Null when getForm finds no form for formId.
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		if(form != null) {
			return form.getFormTitle();
		}
		return null;
	}
	
	/**
	 * 使用枚举类型获取枚举项Label
	 * 
	 * @param enumClass
	 * @param value
	 * @return
	 */
	public static String getEnumItemLabel(Class<?> enumClass, int value) {
		// Maps the class to its GOT entity name and delegates, so it throws in the same cases as
		// the name-based overload.
		String enumName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(enumClass);
		return getEnumItemLabel(enumName, value);
	}
	
	/**
	 * 使用枚举类型获取枚举项值
	 * 
	 * @param enumClass
	 * @param label
	 * @return
	 */
	public static int getEnumItemValue(Class<?> enumClass, String label) {
		String enumName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(enumClass);
		return getEnumItemValue(enumName, label);
	}

	public static String getEnumItemLabel(String enumName, int value) {
		GOT_Enum enumEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Enum.class, enumName);
		GOT_Enum.GOT_EnumItem enumItem = enumEntity.getEnumItemByValue(value);
		// An undefined value raises a WARN-level ERPException naming the enum and the value
		// instead of returning a null label.
		if(enumItem == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("GOT枚举实例%s未定义Value为%s的枚举项", enumName, value));
		}
		return enumItem.getLabel();
	}
	
	public static int getEnumItemValue(String enumName, String label) {
		GOT_Enum enumEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Enum.class, enumName);
		GOT_Enum.GOT_EnumItem enumItem = enumEntity.getEnumItemByLabel(label);
		// An unknown label likewise throws instead of returning a default such as 0.
		if(enumItem == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("GOT枚举实例%s未定义Label为%s的枚举项", enumName, label));
		}
		return enumItem.getValue();
	}

	/**
	 * 获取GOT实体类型
	 * 
	 * @param entityId
	 * @return
	 */
	public static EntityType getEntityType(String entityId) {
		return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
	}
	
	/**
	 * 获取GOT实体类型Id
	 * 
	 * @param cls
	 * @return
	 */
	public static String getEntityId(Class<?> cls) {
		// Type and name are resolved separately from the same class, then used together to find
		// the entity whose id is returned.
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(cls);
		String entityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(cls);
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, entityName);
		return entity.getId();
	}
	
	/**
	 * 使用表名获取表Label
	 * 
	 * @param tableName
	 * @return
	 */
	public static String getTableLabel(String tableName) {
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		if(table == null) {
			return null;
		}
		
		return table.getLabel();
	}
	
	/**
	 * 获取GOT枚举实体
	 * 
	 * @param enumClass
	 * @return
	 */
	public static GOT_Enum getEnumEntity(Class<?> enumClass) {
		// Goes through the id, so getEntityId's class, type and name lookups all run before the
		// enum is fetched by id; the table and form getters below take the same route.
		String entityId = getEntityId(enumClass);
		return ObjectContainer.getInstance(GOTManager.class).getEnum(entityId);
	}
	
	/**
	 * 获取GOT表实体
	 * 
	 * @param tableClass
	 * @return
	 */
	public static GOT_Table getTableEntity(Class<? extends DravedorRecord> tableClass) {
		String entityId = getEntityId(tableClass);
		return ObjectContainer.getInstance(GOTManager.class).getTable(entityId);
	}
	
	/**
	 * 获取GOT表单实体
	 * 
	 * @param formClass
	 * @return
	 */
	public static GOT_Form getFormEntity(Class<? extends DravedorForm> formClass) {
		String entityId = getEntityId(formClass);
		return ObjectContainer.getInstance(GOTManager.class).getForm(entityId);
	}

	/**
	 * 传入表名和字段名获取字段Label。
	 * 支持组件数组的数组项Label获取。
	 * 
	 * @param tableName
	 * @param fieldName
	 * @return
	 */
	public static String getTableFieldLabel(String tableName, String fieldName) {
		// Null arguments give null, as does an unknown table below.
		if(tableName == null || fieldName == null) {
			return null;
		}
		
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		if(table == null) {
			return null;
		}
		
		/*
		 * 组件数组域时，fieldName格式为"fieldName.arrayItemName"
		 */
		if(fieldName.indexOf(".") != -1) {
			// For "address.city", ss[0] is the component field address and ss[1] its array item
			// city; segments after the second are ignored, and the label returned is the item data
			// type's, not the field's.
			String[] ss = fieldName.split("[.]");
			
			// The named field must be a TableFieldComponent, since it is cast without a check.
			GOT_Table.TableFieldComponent tableField = (GOT_Table.TableFieldComponent)table.getTableFieldByName(ss[0]);
			GOT_DataTypeComponent extendsDataType = (GOT_DataTypeComponent)tableField.getExtendsEntity();
			GOT_DataTypeComponent.DataTypeArrayItem arrayItem = extendsDataType.getArrayItemByName(ss[1]);
			if(arrayItem == null) {
				return null;
			}
			
			return arrayItem.getRefDataType().getLabel();
		} else {
			GOT_Table.TableField tableField = table.getTableFieldByName(fieldName);
			return tableField.getLabel();	
		}
	}
	
	/**
	 * Only the exact strings "true" and "false" map to the boolean type's texts; a null id, a
	 * non-boolean type or any other value, such as "TRUE", returns value unchanged.
	 */
	public static String getBooleanText(String dataTypeId, String value) {
		if(dataTypeId != null) {
			GOT_DataType dataType = ObjectContainer.getInstance(GOTManager.class).getDataType(dataTypeId);
			if(dataType instanceof GOT_DataTypeBoolean) {
				GOT_DataTypeBoolean dataTypeBoolean = (GOT_DataTypeBoolean) dataType;
				if("true".equals(value)) {
					return dataTypeBoolean.getTextTrue(); 
				} else if("false".equals(value)) {
					return dataTypeBoolean.getTextFalse();
				}
			}
		}
		return value;
	}
	
	/**
	 * These three pass straight through to GOTManager with no checks of their own.
	 */
	public static GOT_Entity getEntity(String entityId) {
		return ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
	}
	
	public static GOT_Entity getEntityByName(EntityType entityType, String entityName) {
		return ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, entityName);
	}
	
	public static Collection<GOT_Entity> getEntitys(EntityType entityType) {
		return ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType);
	}
	
	/**
	 * 使用属性名称在xmlElement中，获取这个属性的值
	 * 
	 * @param element
	 * @param propertyName
	 * @return
	 */
	public static String getPropertyValue(Element element, String propertyName) {
		// Text of the Value child of the matching Property, or null when no such property exists.
		Element property = getProperty(element, propertyName);
		if(property == null) {
			return null;
		}
		return property.elementText("Value");
	}
	
	/**
	 * 获取xmlElement中propertyName属性xmlElement
	 * 
	 * @param element
	 * @param propertyName
	 * @return
	 */
	public static Element getProperty(Element element, String propertyName) {
		if(element == null || propertyName == null) {
			return null;
		}
		
		// For propertyName Width the path is Properties/Property[Name='Width'], selecting the
		// first Property whose Name child text is Width; propertyName goes into the path
		// unescaped.
		String xpath = String.format("Properties/Property[Name='%s']", propertyName);
		return (Element)element.selectSingleNode(xpath);
	}
}
