package dravedor.erp.gotmodel.core;

import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.report.DravedorReport;

/**
 * Looks up GOT entity types, hosting layers, and runtime instances of forms, reports, form data
 * sources and data types across layers.
 */
public interface LayeredGOTEntityManager {
	
	/**
	 * 用全限定名称的Class获取对应EntityType
	 * @param entityClass
	 */
	public EntityType getEntityType(Class<?> entityClass);
	
	/**
	 * 用EntityId字符串获取对应EntityType
	 * @param entityId
	 */
	public EntityType getEntityType(String entityId);
	
    public String getEntityName(Class<?> entityClass);
    
    /**
     * 通过EntityId获取它的简单Name
     * @param entityType
     * @param entityId
     */
    public String getEntitySimpleName(EntityType entityType, String entityId);
    
    /**
     * 通过EntityName获取它的简单Name
     * 去掉EntityType的前缀，如：DataType_，Form_等
     * @param entityName
     */
    public String getEntitySimpleName(String entityName);
    
    /**
     * 获取实体的Hosting层
     * 注意：找不到时返回 Dravedor_ERP_No_More_Layer
     * 
     * @param entityType
     * @param entityName
     */
    public String getEntityHostingLayer(EntityType entityType, String entityName);

    /**
     * 获取实体的Hosting解决方案
     * 注意：只能用于类似EntityId的内容
     *
     * @param entityId
     */
    public String getEntityHostingSolution(String entityId);

    public String getEntityHostingSolutionByName(String entityName);

    /**
     * 获取GongqiForm
     *
     * @param formId
     */
    public DravedorForm getFormById(String formId);
    /**
     * With ignoreCache true, the form is rebuilt instead of being taken from the form cache.
     */
    public DravedorForm getFormById(String formId, boolean ignoreCache);
    public <T extends DravedorForm> T getFormById(Class<T> formClass, String formId);
    /**
     * Resolves the name to its formId and goes through the formId lookup.
     */
    public DravedorForm getFormByName(String formName);
    
	/**
	 * 清除Gongqi Form的Hash Map
	 */
	public void clearFormsCache();

	/**
	 * 清除指定formId的Gongqi Form缓存
	 * @param formId
	 */
	public void clearFormCache(String formId);
	
    /**
     * 获取FormDataSource
     *
     * @param formName
     * @param datasourceName
     */
    public FormDataSource getFormDataSource(String formName, String datasourceName);

    /**
     * 获取GongqiReport
     *
     * @param reportName
     */
    public DravedorReport getReport(String reportName);
    
    /**
     * 获取GongqiStringDataType类型
     *
     * @param dataTypeName
     */
    public DravedorString getStringDataType(String dataTypeName);
    
    /**
     * 获取GongqiDecimalDataType类型
     *
     * @param dataTypeName
     */
    public DravedorDecimal getDecimalDataType(String dataTypeName);
    
    /**
     * 获取GongqiComponentDataType类型
     *
     * @param dataTypeName
     */
    public DravedorComponent getComponentDataType(String dataTypeName);

	/**
	 * Tells solution-qualified entity ids and names apart from standard ones.
	 */
	boolean isSolutionEntityId(String entityLogicId);

	boolean isSolutionEntityName(String entityLogicName);
}
