/*
 * Builds Hibernate 3 hbm.xml mapping documents in memory from GOT table metadata, and turns table
 * entity names into Hibernate entity names. generateMapping works out the Java package from the
 * table's hosting layer and from whether the name carries a solution prefix. It then emits one
 * class element with a fixed RecId identity key and a RecVersion optimistic-lock version, and maps
 * every other field, by data type, to a property or an embedded component. The document is
 * returned as a UTF-8 byte stream.
 */
package dravedor.erp.framework.hibernate;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.usertype.BlobByteArrayType;
import dravedor.erp.framework.hibernate.usertype.ClobStringType;
import dravedor.erp.framework.hibernate.usertype.DateType;
import dravedor.erp.framework.hibernate.usertype.TimeType;
import dravedor.erp.framework.hibernate.usertype.TimestampType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DatabaseHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stateless static helpers; each call looks up LayeredGOTEntityManager from ObjectContainer
 * instead of holding it.
 */
public class MappingUtils {
	
	/**
	 * 为某个表自动生成Hibernate的默认映射信息
	 */
	public static InputStream generateMapping(GOT_Table table) {
		String tableEntityName = table.getName();
		
		Document document = DocumentHelper.createDocument();
		document.addDocType("hibernate-mapping", "-//Hibernate/Hibernate Mapping DTD//EN", "http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd");
		Element mapping = document.addElement("hibernate-mapping");
		LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		
		String tablePackage = null;
		{
			String hostingLayer = gotEntityManager.getEntityHostingLayer(EntityType.Table, tableEntityName);
			if (gotEntityManager.isSolutionEntityName(tableEntityName)) {
				// The solution is everything before the last dot; for example, entity
				// "sol.Invoice" hosted in layer "usr" gives package "sol.layers.usr.tables".
				String solution = tableEntityName.substring(0, tableEntityName.lastIndexOf("."));
				tablePackage =  String.format("%s.layers.%s.tables", solution, hostingLayer);
			} else {
				// Names without a solution get the fixed framework prefix; for example, layer
				// "sys" gives "dravedor.erp.layers.sys.tables".
				tablePackage =  String.format("dravedor.erp.layers.%s.tables", hostingLayer);
			}
		}
		
		{
			Element classElement = mapping.addElement("class");
			// The entity name has its dots replaced by underscores ("sol.Invoice" becomes
			// "sol_Invoice"), while the class name keeps the dotted package form.
			String mappingEntityName = getMappingEntityName(tableEntityName);
			String dbTableName = DatabaseHelper.getTableName(tableEntityName);
			String entityClassFullName = null;
			if (gotEntityManager.isSolutionEntityName(tableEntityName)) {
				// Solution tables use only the simple name after the package; non-solution tables
				// append the whole entity name.
				entityClassFullName = tablePackage + "." + gotEntityManager.getEntitySimpleName(tableEntityName);
			} else {
				entityClassFullName = tablePackage + "." + tableEntityName;
			}
			
			classElement.addAttribute("name", entityClassFullName);
			classElement.addAttribute("entity-name", mappingEntityName);
			classElement.addAttribute("table", dbTableName);
			// optimistic-lock="version" bases concurrency checks on the RecVersion element added
			// below; lazy="false" turns off proxy-based lazy loading for this class.
			classElement.addAttribute("optimistic-lock", "version");
			classElement.addAttribute("lazy", "false");
	
			{
				classElement.addElement("meta").addAttribute("attribute", "sync-VO").setText("false");
				classElement.addElement("meta").addAttribute("attribute", "sync-DAO").setText("false");
			}
			
			{
				// Every table gets RecId as a long key generated by the database, which is why the
				// field loop skips a field named RecId.
				Element idElement = classElement.addElement("id");			
				idElement.addAttribute("name", "RecId");
				idElement.addAttribute("type", "long");
				
				Element generatorElement = idElement.addElement("generator");
				generatorElement.addAttribute("class", "identity");
			}
			
			{
				Element versionElement = classElement.addElement("version");
				versionElement.addAttribute("name", "RecVersion");
				versionElement.addAttribute("column", "RecVersion");
				versionElement.addAttribute("type", "long");
				// Hibernate treats an instance whose RecVersion is negative as not yet saved, so
				// new records must start with a negative version.
				versionElement.addAttribute("unsaved-value", "negative");
			}
			
			{
				List<GOT_Table.TableField> tableFields = table.getTableFields();
				for (GOT_Table.TableField tableField : tableFields) {
					String dbFieldName = tableField.getName();
					// These two columns are already mapped as id and version; mapping them again
					// as plain properties would map the same column twice.
					if ("RecId".equals(dbFieldName) || "RecVersion".equals(dbFieldName)) {
						continue;
					}
					DravedorDataType dataType = tableField.getDravedorDataType();
					
					// A component field becomes an embedded component, and each item of its data
					// type becomes a column of its own.
					if (dataType == DravedorDataType.TypeComponent) {
						Element component = classElement.addElement("component");
						component.addAttribute("name", dbFieldName);
						
						GOT_DataTypeComponent componentDataType = (GOT_DataTypeComponent)tableField.getExtendsEntity();
						
						{
							String dataTypeLayer = gotEntityManager.getEntityHostingLayer(EntityType.DataType, componentDataType.getName());
							String dataTypeClass = null;
							String dataTypeName = componentDataType.getName();
							String dataTypeSimpleName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntitySimpleName(dataTypeName);
							if (gotEntityManager.isSolutionEntityName(dataTypeName)) {
								String solution = dataTypeName.substring(0, dataTypeName.lastIndexOf("."));
								// For example, data type "sol.Dim" in layer "usr" with simple name
								// "Dim" gives class "sol.layers.usr.datatypes.DataType_Dim".
								dataTypeClass = String.format("%s.layers.%s.datatypes.DataType_%s", solution, dataTypeLayer, dataTypeSimpleName);
							} else {
								dataTypeClass = String.format("dravedor.erp.layers.%s.datatypes.DataType_%s", dataTypeLayer, dataTypeSimpleName);
							}
							
							component.addAttribute("class", dataTypeClass);
						}
	
						{
							List<GOT_DataTypeComponent.DataTypeArrayItem> dataTypeArrayItemList = componentDataType.getArrayItems();
							for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : dataTypeArrayItemList) {
								String itemName = dataTypeArrayItem.getName();
								Element property = component.addElement("property");
								property.addAttribute("name", itemName);
								// The column is the field name, an underscore and the item name;
								// for example, field Dimension with item Dept gives column
								// Dimension_Dept.
								property.addAttribute("column", dbFieldName + "_" + itemName);
								
								{
									GOT_DataTypeString arrayIemRefDataType = dataTypeArrayItem.getRefDataType();
									// Only items whose referenced type has the value "String" are
									// accepted; any other type throws a WARN ERPException and
									// aborts the whole mapping.
									if (!"String".equals(arrayIemRefDataType.getDravedorDataType().getValue())) {
										throw new ERPException(ERPExceptionType.WARN, "无效的维度项数据类型");
									}
									
									property.addAttribute("type", "string");
								}
							}
						} 
					} else {
						Element property = classElement.addElement("property");
						property.addAttribute("name", dbFieldName);
						property.addAttribute("column", dbFieldName);
						
						if (dataType == DravedorDataType.TypeString) {
							GOT_Table.TableFieldString tableFieldString = (GOT_Table.TableFieldString)tableField;
							property.addAttribute("type", "string");
							// The length comes from the field's declared string size; for example,
							// a size of 30 gives length="30".
							property.addAttribute("length", tableFieldString.getStringSize() + "");
						} else if (dataType == DravedorDataType.TypeEnum) {
							// Enum values are stored as plain ints.
							property.addAttribute("type", "int");
						} else if (dataType == DravedorDataType.TypeDecimal) {
							GOT_Table.TableFieldDecimal tableFieldDecimal = (GOT_Table.TableFieldDecimal)tableField;
							property.addAttribute("type", "big_decimal");
							// Precision is fixed at 26 and the scale is the field's decimal count;
							// for example, 2 decimals gives precision 26 and scale 2.
							property.addAttribute("precision", "26");
							property.addAttribute("scale", tableFieldDecimal.getNumOfDecimals() + "");
						} else if (dataType == DravedorDataType.TypeDate) {
							// Date, time, clob, blob and datetime fields use the project's own
							// user types, referred to by their full class name.
							property.addAttribute("type", DateType.class.getName());
						} else if (dataType == DravedorDataType.TypeTime) {
							property.addAttribute("type", TimeType.class.getName());
						} else if (dataType == DravedorDataType.TypeBoolean) {
							property.addAttribute("type", "boolean");
						} else if (dataType == DravedorDataType.TypeLong) {
							property.addAttribute("type", "long");
						} else if (dataType == DravedorDataType.TypeClob) {
							property.addAttribute("type", ClobStringType.class.getName());
						} else if (dataType == DravedorDataType.TypeBlob) {
							property.addAttribute("type", BlobByteArrayType.class.getName());
						} else if (dataType == DravedorDataType.TypeDateTime) {
							property.addAttribute("type", TimestampType.class.getName());
						} else {
							// Any data type not listed above aborts mapping generation.
							throw new ERPException("暂不支持的映射数据类型");
						}
						
						// Only date, time and datetime fields take nullability from their
						// metadata; every other non-component property is forced to
						// not-null="true".
						if (dataType == DravedorDataType.TypeDate) {
							GOT_Table.TableFieldDate tableFieldDate = (GOT_Table.TableFieldDate)tableField;
							property.addAttribute("not-null", java.lang.Boolean.toString(tableFieldDate.getNotNull()));
						} else if (dataType == DravedorDataType.TypeTime) {
							GOT_Table.TableFieldTime tableFieldTime = (GOT_Table.TableFieldTime)tableField;
							property.addAttribute("not-null", java.lang.Boolean.toString(tableFieldTime.getNotNull()));
						} else if (dataType == DravedorDataType.TypeDateTime) {
							GOT_Table.TableFieldDateTime tableFieldDateTime = (GOT_Table.TableFieldDateTime)tableField;
							property.addAttribute("not-null", java.lang.Boolean.toString(tableFieldDateTime.getNotNull()));
						} else {
							property.addAttribute("not-null", "true");
						}
					}
				}
			}
		}
		
		// Encode as UTF-8 to match the encoding declared in the XML header.
		return new ByteArrayInputStream(document.asXML().getBytes(Charset.forName("UTF-8")));
	}
	
	/**
	 * Looks up the table entity name for the record class; solution names have their dots
	 * replaced, and other names are returned unchanged.
	 */
	public static String getMappingEntityName(Class<? extends DravedorRecord> recordClass) {
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(recordClass);
		LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		if (gotEntityManager.isSolutionEntityName(tableName)) {
			return getMappingEntityName(tableName);
		} else {
			return tableName;
		}
	}

	public static String getMappingEntityName(String tableEntityName) {
		// Every dot is replaced, not only the last one, so "a.b.C" becomes "a_b_C"; a null name
		// throws NullPointerException.
		return tableEntityName.replace(".", "_");
	}
}
