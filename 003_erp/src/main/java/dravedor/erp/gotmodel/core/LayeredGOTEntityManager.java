package dravedor.erp.gotmodel.core;

import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.report.DravedorReport;

/**
 * 多层GOT实体管理接口
 * 
 *
 */
public interface LayeredGOTEntityManager {
	
	/**
	 * 
	 * 根据GOT实体的JAVA类，获取实体类型
	 * 
	 * @param entityClass GOT实体的JAVA类
	 * @return
	 */
	EntityType getEntityType(Class<?> entityClass);
	
	/**
	 * 根据GOT实体Id，获取实体类型
	 * 
	 * @param entityId GOT实体Id
	 * @return
	 */
	EntityType getEntityType(String entityId);
	
	/**
	 * 根据GOT实体JAVA类，获取实体名称
	 * 
	 * @param entityClass
	 * @return
	 */
	String getEntityName(Class<?> entityClass);
	
	/**
	 * 根据GOT实体ID，获取实体简化后的名称
	 * 对于套件中的实体，获取实体名称中最后一个"."后的名称
	 * 对于层中的实体，获取实体本身名称
	 * 
	 * @param entityType
	 * @param entityId
	 * @return
	 */
	String getEntitySimpleName(EntityType entityType, String entityId);
	
	/**
	 * 根据GOT实体名称，获取实体简化后的名称
	 * 对于套件中的实体，获取实体名称中最后一个"."后的名称
	 * 对于层中的实体，获取实体本身名称
	 * 
	 * @param entityName
	 * @return
	 */
	String getEntitySimpleName(String entityName);
	
	/**
	 * 根据GOT实体名称，获取其所在的层
	 * 
	 * @param entityType
	 * @param entityName
	 * @return
	 */
	String getEntityHostingLayer(EntityType entityType, String entityName);
	
	/**
	 * 根据Form的Id获取Form对象
	 * @param formId
	 * @return
	 */
	DravedorForm getFormById(String formId);
	
	/**
	 * 根据Form的Id获取Form对象
	 * 
	 * @param formId
	 * @param ignoreCache 是否忽略缓存
	 * @return
	 */
	DravedorForm getFormById(String formId, boolean ignoreCache);
	
	/**
	 * 根据Form的Id获取Form对象
	 * 
	 * @param formClass form对象的类型
	 * @param formId
	 * @return
	 */
	<T extends DravedorForm> T getFormById(Class<T> formClass, String formId);
	
	/**
	 * 根据Form的名字获取Form对象
	 * 
	 * @param formName
	 * @return
	 */
	DravedorForm getFormByName(String formName);
	
	/**
	 * 清除所有已缓存的form对象
	 */
	void clearFormsCache();
	
	/**
	 * 清除指定id对应的已缓存的form对象
	 * 
	 * @param formId
	 */
	void clearFormCache(String formId);
	
	/**
	 * 根据FormDataSource的名字获取FormDataSource对象
	 * 
	 * @param formName 表格名字
	 * @param dataSourceName 数据源名字
	 * @return
	 */
	FormDataSource getFormDataSource(String formName, String dataSourceName);
	
	/**
	 * 根据Report的名字获取Report对象
	 * 
	 * @param reportName
	 * @return
	 */
	DravedorReport getReport(String reportName);
	
	/**
	 * 根据数据类型名称，获取String型的数据类型实例
	 * 
	 * @param dataTypeName
	 * @return
	 */
	DravedorString getStringDataType(String dataTypeName);
	
	/**
	 * 根据数据类型名称，获取Decimal型的数据类型实例
	 * 
	 * @param dataTypeName
	 * @return
	 */
	DravedorDecimal getDecimalDataType(String dataTypeName);
	
	/**
	 * 根据数据类型名称，获取Component型的数据类型实例
	 * 
	 * @param dataTypeName
	 * @return
	 */
	DravedorComponent getComponentDataType(String dataTypeName);
	
	/**
	 * 是否GOT套件中的实体id
	 * 
	 * @param entityId
	 * @return
	 */
	boolean isSolutionEntityId(String entityId);
	
	/**
	 * 是否GOT套件中的实体名称
	 * 
	 * @param entityName
	 * @return
	 */
	boolean isSolutionEntityName(String entityName);
	
	/**
	 * 根据entityId获取其所在的套件Id
	 * 
	 * @param entityId
	 * @return
	 */
	String getEntityHostingSolution(String entityId);
	
	/**
	 * 根据entityName获取其所在的套件名称
	 * 
	 * @param entityName
	 * @return
	 */
	String getEntityHostingSolutionByName(String entityName);
	
	/**
	 * 根据实体的Java类对象，来获取其所在的套件名称
	 * 
	 * @param entityClass
	 * @return
	 */
	String getEntityHostingSolution(Class<?> entityClass);
}
