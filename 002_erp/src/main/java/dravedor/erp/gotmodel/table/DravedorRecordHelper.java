/*
 * Static helpers for DravedorRecord table objects. They turn a field-name map into a record, read
 * and write fields by name through reflection on the class that LayerClassLocator resolves, and
 * compute the next line number. They also find, count, rewrite or block the references that other
 * tables hold to a record's key value. Table metadata comes from the GOT model:
 * LayeredGOTEntityManager maps a record class to an entity name, GOTManager returns the GOT_Table,
 * and that table's data types describe which fields of which tables point at it. listRecordRef,
 * updateRecordRef and checkRecordRef walk the same tree (data type, then sub data type, then
 * referencing field), read key and filter values through getFieldValue and build matching HQL;
 * updateRecordRef also writes through setFieldValue. Number sequences go to NumSeqManager after
 * any #NS(...) wrapper is stripped.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no fields and only static methods, so calls share nothing except the framework singletons
 * fetched through ObjectContainer and DataAreaHelper.
 */
public class DravedorRecordHelper {
	
	/**
	 * 将表关联的字段名与值的Map对象转为GongqiRecord对象。
	 * 当记录已存在时取原来的对象，否则创建新对象。
	 * @param dataMap - 字段名与值的Map对象
	 * @param tableClass - 表对象的Java类
	 */
	public static DravedorRecord castRecord(Map<String, Object> dataMap, Class<? extends DravedorRecord> tableClass) {
		// A null map or a null class yields null rather than an exception, so callers must handle
		// a null record.
		if (dataMap==null) {
			return null;
		}
		if (tableClass==null) {
			return null;
		}
		
		try {
			DravedorRecord record = null;
			// The map must hold a "recId" entry. A missing key throws NullPointerException at
			// toString and a non-numeric value throws NumberFormatException; neither is caught by
			// the two catch clauses below, which cover only reflective instantiation.
			long recId = Long.parseLong(dataMap.get("recId").toString());
			// An existing row is reused, so cast overwrites the fields of that loaded instance. A
			// fresh instance carrying the map's recId is built only when findByRecId returns null.
			record = DAOHelper.findByRecId(tableClass, recId);
			if (record==null) {
				// newInstance needs an accessible no-argument constructor on tableClass; the
				// reflective exceptions it can raise are rethrown as ERPException below.
				record = tableClass.newInstance();
				record.setRecId(recId);
				record.setRecVersion(-1);  //新记录的版本号设置为-1
			}
			
			record.cast(dataMap);
			
			return record;
		} catch (InstantiationException e) {
			throw new ERPException("InstantiationException", e);
		} catch (IllegalAccessException e) {
			throw new ERPException("IllegalAccessException", e);
		}
	}
	
	/**
	 * 将表关联的字段名与值的Map对象转为GongqiRecord对象。
	 * 当记录已存在时取原来的对象，否则创建新对象。
	 * 与castRecord方法不同的地方是转换前关闭字段格式化。
	 * @param dataMap - 字段名与值的Map对象
	 * @param tableClass - 表对象的Java类
	 */
	public static DravedorRecord castRecordWithoutDoFieldFormat(Map<String, Object> dataMap, Class<? extends DravedorRecord> tableClass) {
		if (dataMap==null) {
			return null;
		}
		if (tableClass==null) {
			return null;
		}
		
		try {
			DravedorRecord record = null;
			long recId = Long.parseLong(dataMap.get("recId").toString());
			record = DAOHelper.findByRecId(tableClass, recId);
			if (record==null) {
				record = tableClass.newInstance();
				record.setRecId(recId);
				record.setRecVersion(-1);  //新记录的版本号设置为-1
			}
			
			// Formatting is closed before cast runs, because cast is the step that applies the
			// map's values; this ordering is the only difference from castRecord.
			record.doCloseFieldFormat();
			record.cast(dataMap);
			
			return record;
		} catch (InstantiationException e) {
			throw new ERPException("InstantiationException", e);
		} catch (IllegalAccessException e) {
			throw new ERPException("IllegalAccessException", e);
		}
	}
	
	/*******************************************************************************************
	 * 类型转换方法集合
	 *    - 根据数据类型的cast方法实现转换
	 *******************************************************************************************/
	
	public static String castString(Map<String, Object> dataMap, String name) {
		// Each cast helper reads one map entry and returns a fixed default when the entry is
		// absent (here an empty string). Otherwise it passes the value's toString form to
		// DataTypeHelper.cast with the named DravedorDataType.
		Object obj = dataMap.get(name);
		if (obj==null) return "";
		// castString is the only helper that passes false as the third cast argument; all the
		// others pass true.
		return (String) DataTypeHelper.cast(DravedorDataType.TypeString, obj.toString(), false, true);
	}
	
	public static long castLong(Map<String, Object> dataMap, String name) {
		Object obj = dataMap.get(name);
		// An absent entry gives 0. For {"qty": 5}, reading "qty" casts the string "5" to a Long
		// and unboxes it to 5.
		if (obj==null) return 0;
		return (Long) DataTypeHelper.cast(DravedorDataType.TypeLong, obj.toString(), true, true);
	}
	
	public static BigDecimal castDecimal(Map<String, Object> dataMap, String name) {
		Object obj = dataMap.get(name);
		// A new zero BigDecimal is returned for an absent entry, so callers always get a non-null
		// value they can do arithmetic on.
		if (obj==null) return new BigDecimal("0");
		return (BigDecimal) DataTypeHelper.cast(DravedorDataType.TypeDecimal, obj.toString(), true, true);
	}
	
	public static Date castDate(Map<String, Object> dataMap, String name) {
		Object obj = dataMap.get(name);
		// The null-date check compares with ==, so only the exact object returned by dateNull
		// short-circuits; an equal value held in a different object still goes through cast.
		if (obj==null || obj==SysDateHelper.dateNull()) return SysDateHelper.dateNull();
		return (Date) DataTypeHelper.cast(DravedorDataType.TypeDate, obj.toString(), true, true);
	}
	
	public static Time castTime(Map<String, Object> dataMap, String name) {
		Object obj = dataMap.get(name);
		// Same reference comparison as castDate, here against the object returned by timeNull.
		if (obj==null || obj==SysTimeHelper.timeNull()) return SysTimeHelper.timeNull();
		return (Time) DataTypeHelper.cast(DravedorDataType.TypeTime, obj.toString(), true, true);
	}
	
	public static Timestamp castDateTime(Map<String, Object> dataMap, String name) {
		Object obj = dataMap.get(name);
		// Same reference comparison, against the object returned by dateTimeNull.
		if (obj==null || obj==SysDateTimeHelper.dateTimeNull()) return SysDateTimeHelper.dateTimeNull();
		return (Timestamp) DataTypeHelper.cast(DravedorDataType.TypeDateTime, obj.toString(), true, true);
	}
	
	public static boolean castBoolean(Map<String, Object> dataMap, String name) {
		Object obj = dataMap.get(name);
		// An absent boolean entry reads as false.
		if (obj==null) return false;
		return (Boolean) DataTypeHelper.cast(DravedorDataType.TypeBoolean, obj.toString(), true, true);
	}
	
	public static int castEnum(Map<String, Object> dataMap, String name) {
		Object obj = dataMap.get(name);
		// Enum values are carried as ints, and an absent entry maps to 0.
		if (obj==null) return 0;
		return (Integer) DataTypeHelper.cast(DravedorDataType.TypeEnum, obj.toString(), true, true);
	}
	
	/**
	 * 判断表是否包含某字段
	 * @param tableClass
	 * @param fieldName
	 */
	public static boolean hasField(Class<? extends DravedorRecord> tableClass, String fieldName) {
		// The class is first mapped to its GOT entity name, and the GOT_Table is then looked up by
		// that name; a table unknown to GOTManager gives false instead of an error.
		String entityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(tableClass);
		GOT_Table entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, entityName);
		if (entity==null) return false;
		
		if (null!=entity.getTableFieldByName(fieldName)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 根据数据库字段名，获得表对象的字段值
	 * @param record
	 * @param fieldDbName
	 */
	public static Object getFieldValue(DravedorRecord record, String fieldDbName) {
		try {
			if (record==null) return null;
			
			// Reflection runs on the class that LayerClassLocator resolves for the record's
			// runtime class name, and the method found there is invoked on the record itself, so
			// that class must expose the getter publicly.
			Class<?> clz = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(record.getClass().getName());
			
			Object obj = null;
			
			// A plain name calls "get" + name exactly as given: "ItemId" calls getItemId(), and
			// case is not adjusted.
			if (fieldDbName.indexOf(".")==-1) {
				Method m1 = clz.getMethod("get" + fieldDbName);
				obj = m1.invoke(record);
			} else {
				// A dotted name reads through a component. For "Address.City" it calls
				// getAddress() on the record, then getCity() on the returned DravedorComponent.
				// Only the first two segments are used, so "a.b.c" reads a.b.
				String[] names = fieldDbName.split("[.]");
				Method m1 = clz.getMethod("get" + names[0]);
				// If the component getter returns null, table.getClass() throws; like every other
				// failure in this method, it is wrapped in an ERPException below.
				DravedorComponent table = (DravedorComponent) m1.invoke(record);
				
				Class<?> clz2 = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(table.getClass().getName());
				Method m2 = clz2.getMethod("get" + names[1]);
				obj = m2.invoke(table);
			}

			return obj;
			
		} catch (Exception e) {
			throw new ERPException("获取字段值出错", e);
		}
	}
	
	/**
	 * 根据数据库字段名，设置表对象的字段值
	 * @param record
	 * @param fieldDbName
	 */
	public static void setFieldValue(DravedorRecord record, String fieldDbName, Object value) {
		try {
			if (record==null) return;
			
			Class<?> clz = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(record.getClass().getName());
			
			if (fieldDbName.indexOf(".")==-1) {
				// Setters are matched by name only, not by parameter type. The first method in the
				// getMethods() array named "set" + name is invoked with value, and if no method
				// matches the call does nothing.
				Method[] methods = clz.getMethods();
				Method setter = null;
				for (int i=0; i<methods.length; i++) {
					Method m = methods[i];
					if (m.getName().equals("set" + fieldDbName)) {
						setter = m;
						// value must fit the setter's parameter type; a mismatch makes invoke
						// throw, and the catch block below reports it.
						setter.invoke(record, value);
						
						break;
					}
				}
			} else {
				// For "Comp.Field", the component comes from the first method named "get" + Comp,
				// and the component's own resolved class is then searched for "set" + Field. The
				// method returns as soon as that setter has run.
				String[] names = fieldDbName.split("[.]");
				
				Method[] methods = clz.getMethods();
				Method getter = null;
				for (int i=0; i<methods.length; i++) {
					Method m = methods[i];
					if (m.getName().equals("get" + names[0])) {
						getter = m;
						DravedorComponent table = (DravedorComponent) getter.invoke(record);
						
						Class<?> clz2 = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(table.getClass().getName());
						Method[] methods2 = clz2.getMethods();
						Method setter2 = null;
						for (int j=0; j<methods2.length; j++) {
							Method m2 = methods2[j];
							if (m2.getName().equals("set" + names[1])) {
								setter2 = m2;
								setter2.invoke(table, value);
								
								return;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// record is non-null here because a null record returns before any reflection. The
			// message names the GOT table when GOTManager has one for the record's class,
			// otherwise the Java class name, followed by the field path and the value.
			GOT_Table entity = ObjectContainer.getInstance(GOTManager.class).getTable(GOTHelper.getEntityId(record.getClass()));
			throw new ERPException(ERPExceptionType.WARN, String.format("设置【%s】表【%s】字段值【%s】出错", (entity!=null)? entity.getName(): record.getClass().getName(), fieldDbName, value), e);
		}
	}
	
	/**
	 * 计算下一个序号
	 * @param record 当前记录
	 * @param fieldDbName 需要计算的字段名
	 * @param autoFieldDbName 关联的字段名
	 * @return 返回小数，小数位为0
	 */
	public static BigDecimal getNextLineNum(DravedorRecord record, String fieldDbName, String autoFieldDbName) {
		try {
			// A null record or a null field name yields zero instead of a line number.
			if (record==null || fieldDbName==null) return BigDecimal.ZERO;
			
			QueryHqlObject qho = new QueryHqlObject();
			
			String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(record.getClass());
			// With autoFieldDbName, numbering runs per group: only rows whose auto field equals
			// this record's value count. The record's own RecId is excluded, so renumbering an
			// existing row ignores the value it already holds.
			String hql = null;
			if (autoFieldDbName!=null) {
				// The group value is cast to String, so the auto field must hold a String.
				String autoFlag = (String) getFieldValue(record, autoFieldDbName);
				// Entity and field names are formatted into the HQL text; only the group value is
				// bound, as the :autoFlag parameter.
				hql = String.format("from %s t where t.%s=:autoFlag and t.RecId<>%s order by %s desc", MappingUtils.getMappingEntityName(tableEntityName), autoFieldDbName, record.getRecId(), fieldDbName);
				
				qho.params = new HashMap<>();
				qho.params.put("autoFlag", autoFlag);
			} else {
				hql = String.format("from %s t where t.RecId<>%s order by %s desc", MappingUtils.getMappingEntityName(tableEntityName), record.getRecId(), DatabaseHelper.getFieldName(fieldDbName));
			}

			// The select clause is prefixed after the from/where/order part has been built, giving
			// "select t.X from E t where ... order by ... desc". The first row is therefore the
			// largest existing number.
			hql = "select t." + DatabaseHelper.getFieldName(fieldDbName) + " " + hql;
			
			qho.hql = hql;
		
			return calcNextNum(qho);
		} catch (Exception e) {
			throw new ERPException("获得下一个行号出错", e);
		}
	}
	
	/**
	 * 计算下一个序号
	 * @param tableClass
	 * @param fieldDbName
	 * @param autoFieldDbName
	 * @param autoFlag 关联字段的值
	 */
	public static BigDecimal getNextLineNum(Class<? extends DravedorRecord> tableClass, String fieldDbName, String autoFieldDbName, String autoFlag) {
		try {
			// This overload starts from a class rather than a record, so no row is excluded and
			// the caller supplies the group value as autoFlag.
			if (tableClass==null || fieldDbName==null) return BigDecimal.ZERO;
			
			QueryHqlObject qho = new QueryHqlObject();
			
			String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(tableClass);
			String hql = null;
			if (autoFieldDbName!=null) {
				hql = String.format("from %s t where t.%s=:autoFlag order by %s desc", MappingUtils.getMappingEntityName(tableName), autoFieldDbName, fieldDbName);
				
				qho.params = new HashMap<>();
				qho.params.put("autoFlag", autoFlag);
			} else {
				// The ungrouped form orders by the DatabaseHelper.getFieldName form of the field,
				// whereas the grouped form above orders by fieldDbName as given.
				hql = String.format("from %s t order by %s desc", MappingUtils.getMappingEntityName(tableName), DatabaseHelper.getFieldName(fieldDbName));
			}

			hql = "select t." + DatabaseHelper.getFieldName(fieldDbName) + " " + hql;
			
			qho.hql = hql;
			
			return calcNextNum(qho);
		} catch (Exception e) {
			throw new ERPException("获得下一个行号出错", e);
		}
	}
	
	private static BigDecimal calcNextNum(QueryHqlObject qho) {
		// Both callers sort descending, so the first result is the current maximum; the cast
		// expects the field to map to BigDecimal.
		BigDecimal last = (BigDecimal) DAOHelper.getFirstResult(qho.hql, qho.params);
		
		if (last==null) {
			// An empty table or an empty group starts numbering at 1.
			return BigDecimal.ONE;
		} else {
			// The maximum is floored to a whole number before one is added, e.g. 7.5 becomes 7 and
			// then 8, and 10 becomes 11, so the result always has scale 0.
			last = last.setScale(0, RoundingMode.FLOOR);
			
			return last.add(BigDecimal.ONE);
		}
	}
	
	/**
	 * 根据表名与字段名获得数据类型
	 * @param tableClass
	 * @param fieldDbName 数据库字段名
	 */
	public static DravedorDataType getFieldType(Class<? extends DravedorRecord> tableClass, String fieldDbName) {
		// A null class defaults to TypeString. Otherwise the table and the field are looked up by
		// name and the field's DravedorDataType is returned.
		if (tableClass==null) return DravedorDataType.TypeString;
		
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(tableClass);
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		GOT_Table.TableField tableField = table.getTableFieldByName(fieldDbName);
		return tableField.getDravedorDataType();
	}
	
	/**
	 * List表中记录所有关联的记录
	 * @param record
	 * @param baseFieldDBName 当前记录关联的字段名
	 */
	@SuppressWarnings("unchecked")
	public static List<String> listRecordRef(DravedorRecord record, String baseFieldDBName) {
		// A null record, an unknown table or a table that no data type uses as its main table
		// returns the shared immutable Collections.EMPTY_LIST, so callers must not add to the
		// result.
		if (record==null) return Collections.EMPTY_LIST;
		
		String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(record.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableEntityName);
		if (table==null) return Collections.EMPTY_LIST;
		
		// Each data type returned here names the key field it points at (getRefField) and a filter
		// field (getRefFilterField) that can scope that key further.
		List<GOT_DataTypeString> dataTypes = table.getDataTypesForMainTable();
		if (dataTypes.isEmpty()) return Collections.EMPTY_LIST;

		List<String> result = new ArrayList<>();
		for (GOT_DataTypeString dataType : dataTypes) {
			GOT_Table.TableField mainTableField = dataType.getRefField();
			
			// 判断是否同一字段
			if (!mainTableField.getName().equals(baseFieldDBName)) {
				continue;
			}
			
			GOT_Table.TableField dataTypeFilterField = dataType.getRefFilterField();
			
			// The key is read from the passed record through getFieldValue and must be a String; a
			// null or empty key has nothing referring to it and is skipped.
			String baseValue = (String) DravedorRecordHelper.getFieldValue(record, mainTableField.getName());
			if (baseValue==null || "".equals(baseValue)) continue;
			
			List<GOT_DataType> subDataTypes = dataType.getSubDataTypes();
			for (GOT_DataType subDataType : subDataTypes) {
				List<GOT_Table.TableField> refTableFields = subDataType.getRefTableFields();
				
				// Every table field declared with a sub data type gets its own count query and, if
				// it is referenced, its own message line.
				for (GOT_Table.TableField tableField : refTableFields) {
					QueryHqlObject qho = new QueryHqlObject();
					
					// msg starts with the referencing table's label and grows into a field path
					// such as "Order.Customer"; it is added to the result only when the count is
					// above zero.
					String msg = tableField.getTable().getLabel();
					// This method picks the branch by the field's data type, whereas
					// updateRecordRef and checkRecordRef test for TableFieldComponent. A plain
					// field counts rows whose field equals the key.
					if (tableField.getDravedorDataType()!=DravedorDataType.TypeComponent) {
						qho.hql = String.format("select count(t.RecId) from %s t where t.%s=:autoFlag", MappingUtils.getMappingEntityName(tableField.getTable().getName()), tableField.getName());
						qho.params = new HashMap<>();
						qho.params.put("autoFlag", baseValue);
						
						msg += "." + tableField.getLabel();
					} else { //如果是数组数据类型
						// For a component field, arrayItem is the item that
						// getArrayItemByRefDataType returns for this data type; that item is
						// compared with the key.
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) subDataType;
						GOT_DataTypeComponent.DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByRefDataType(dataType);
						
						GOT_Table.TableFieldComponent tableFieldComponent = (GOT_Table.TableFieldComponent) tableField;
						GOT_Table.TableField filterField = tableFieldComponent.getFilterField();
						if (filterField==null) { // 不限制主表字段
							// 同组件下属性引用了关联字段
							GOT_DataTypeComponent.DataTypeArrayItem filterFieldArrayItem = null;
							// The loop looks for a sibling item, other than arrayItem, whose own
							// data type refers to the same field id and table id as this data
							// type's filter field. Such a sibling carries the scoping value inside
							// the component itself.
							List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
							for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
								if (dataTypeArrayItem.getId().equals(arrayItem.getId())) {
									continue;
								}
								
								GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
								if (!refDataType.hasMainTable()) {
									continue;
								}
								
								GOT_Table.TableField refField = refDataType.getRefField();
								if (refField.getId().equals(dataTypeFilterField.getId()) && refField.getTable().getId().equals(dataTypeFilterField.getTable().getId())) {
									filterFieldArrayItem = dataTypeArrayItem;
									break;
								}
							}
							
							// With such a sibling, a row counts only when both items match: the
							// sibling equals the record's filter value and arrayItem equals the
							// key. The bracket in the message shows that filter label and value.
							if (filterFieldArrayItem!=null) {
								qho.hql = String.format("select count(t.RecId) from %s t where t.%s.%s=:autoFlag1 and t.%s.%s=:autoFlag2"
										, MappingUtils.getMappingEntityName(tableField.getTable().getName())
										, tableFieldComponent.getName(), filterFieldArrayItem.getName()
										, tableFieldComponent.getName(), arrayItem.getName());
								qho.params = new HashMap<>();
								qho.params.put("autoFlag1", DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()));
								qho.params.put("autoFlag2", baseValue);
								
								msg += String.format(".%s[%s=%s]", 
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() +"." + arrayItem.getName()), 
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() +"." +filterFieldArrayItem.getName()), 
										DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName())
									);
							} else {
								// Without a sibling item, only arrayItem is compared with the key.
								qho.hql = String.format("select count(t.RecId) from %s t where t.%s.%s=:autoFlag1"
										, MappingUtils.getMappingEntityName(tableField.getTable().getName())
										, tableFieldComponent.getName(), arrayItem.getName());
								qho.params = new HashMap<>();
								qho.params.put("autoFlag1", baseValue);
								
								msg += String.format(".%s", 
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() +"." +arrayItem.getName())
									);
							}
						} else {
							// When the component field declares its own filter field, that
							// top-level field is compared with the record's filter value and
							// arrayItem is compared with the key.
							qho.hql = String.format("select count(t.RecId) from %s t where t.%s=:autoFlag1 and t.%s.%s=:autoFlag2"
									, MappingUtils.getMappingEntityName(tableField.getTable().getName())
									, filterField.getName(), tableFieldComponent.getName(), arrayItem.getName());
							qho.params = new HashMap<>();
							qho.params.put("autoFlag1", DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()));
							qho.params.put("autoFlag2", baseValue);
						
							msg += "."
								+ GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() +"." +arrayItem.getName())
								+ "["
								+ GOTHelper.getTableFieldLabel(tableField.getTable().getName(), filterField.getName())
								+ "="
								+ DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName())
								+ "]";
						}
					}
					
					// Each query is a count, so getUniqueResult yields a single Long; a count of 3
					// appends "->引用3次".
					Long count = (Long) DAOHelper.getUniqueResult(qho.hql, qho.params);
					if (count>0) {
						msg += "->" + "引用" + count + "次";
						result.add(msg);
					}
				}
			}
			
		}
	
		return result;
	}
	
	/**
	 * 更新表中所有相关的记录
	 * @param record 当前记录
	 * @param baseFieldDBName 数据类型关联的字段名
	 * @param newValue 修改的新值
	 */
	@SuppressWarnings({ "unchecked" })
	public static List<String> updateRecordRef(DravedorRecord record, String baseFieldDBName, String newValue) {
		// The early empty returns match listRecordRef, and they happen before ttsbegin, so no
		// transaction is opened in these cases.
		if (record==null) return Collections.EMPTY_LIST;
		
		String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(record.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableEntityName);
		if (table==null) return Collections.EMPTY_LIST;
		
		List<GOT_DataTypeString> dataTypes = table.getDataTypesForMainTable();
		if (dataTypes.isEmpty()) return Collections.EMPTY_LIST;

		List<String> result = new ArrayList<>();
		
		// Every referencing update and the main record's own update run between this ttsbegin and
		// the ttscommit at the end. ttscommit is reached only when none of them threw.
		DravedorSession.ttsbegin();
		
		for (GOT_DataTypeString dataType : dataTypes) {
			GOT_Table.TableField mainTableField = dataType.getRefField();
			// 判断是否同一字段
			if (!mainTableField.getName().equals(baseFieldDBName)) {
				continue;
			}
			
			GOT_Table.TableField dataTypeFilterField = dataType.getRefFilterField();
			
			// baseValue comes from the record passed in, which still holds the old key. The
			// queries below search for that old value and replace it with newValue.
			String baseValue = (String) DravedorRecordHelper.getFieldValue(record, mainTableField.getName());
			if (baseValue==null || "".equals(baseValue)) continue;
			
			List<GOT_DataType> subDataTypes = dataType.getSubDataTypes();
			for (GOT_DataType subDataType : subDataTypes) {
				List<GOT_Table.TableField> refTableFields = subDataType.getRefTableFields();
				
				for (GOT_Table.TableField tableField : refTableFields) {
					@SuppressWarnings("rawtypes")
					Class<? extends DravedorRecord> tableClass = (Class<? extends DravedorRecord>) ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, tableField.getTable().getName());
					QueryHqlObject qho = new QueryHqlObject();
					
					String msg = tableField.getTable().getLabel();
					// Each branch selects RecIds using the same filters that listRecordRef uses
					// for counting. It then loads each row, writes newValue into the matched field
					// and calls doUpdate.
					if (tableField instanceof GOT_Table.TableFieldComponent) {
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) subDataType;
						GOT_DataTypeComponent.DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByRefDataType(dataType);
						
						GOT_Table.TableFieldComponent tableFieldComponent = (GOT_Table.TableFieldComponent) tableField;
						GOT_Table.TableField filterField = tableFieldComponent.getFilterField();
						if (filterField==null) { //不限制主表字段
							// 同组件下属性引用了关联字段
							GOT_DataTypeComponent.DataTypeArrayItem filterFieldArrayItem = null;
							List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
							for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
								if (dataTypeArrayItem.getId().equals(arrayItem.getId())) {
									continue;
								}
								
								GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
								if (!refDataType.hasMainTable()) {
									continue;
								}
								
								GOT_Table.TableField refField = refDataType.getRefField();
								if (refField.getId().equals(dataTypeFilterField.getId()) && refField.getTable().getId().equals(dataTypeFilterField.getTable().getId())) {
									filterFieldArrayItem = dataTypeArrayItem;
									break;
								}
							}
							
							if (filterFieldArrayItem!=null) {
								qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1 and t.%s.%s=:autoFlag2"
										, MappingUtils.getMappingEntityName(tableField.getTable().getName())
										, tableFieldComponent.getName(), filterFieldArrayItem.getName()
										, tableFieldComponent.getName(), arrayItem.getName());
								qho.params = new HashMap<>();
								qho.params.put("autoFlag1", DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()));
								qho.params.put("autoFlag2", baseValue);
								
								// The path written is component.item, so setFieldValue takes its
								// dotted branch and calls the setter for arrayItem only; the
								// filter item keeps its value.
								List<Long> recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);
								for (Long recId : recIds) {
									try {
										DravedorRecord tmp = DAOHelper.findByRecId(tableClass, recId, true);
										DravedorRecordHelper.setFieldValue(tmp, tableFieldComponent.getName() + "." + arrayItem.getName(), newValue);
										tmp.doUpdate();
									} catch (Throwable e) {
										// Any Throwable from loading, setting or updating one row
										// is rethrown as a WARN ERPException naming the table and
										// the RecId, which stops the whole replacement.
										throw new ERPException(ERPExceptionType.WARN, String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField.getTable().getName(), recId), e);
									}
								}
								
								// A message is added only when at least one row was replaced, e.g.
								// ending in "->已替换 2 处".
								if (recIds.size()>0) {
									msg += String.format(".%s[%s=%s] ->已替换 %s 处",
											GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() +"." + arrayItem.getName()), 
											GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() +"." +filterFieldArrayItem.getName()), 
											DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()), 
											recIds.size());
									result.add(msg);
								}
							} else {
								qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1"
										, MappingUtils.getMappingEntityName(tableField.getTable().getName())
										, tableFieldComponent.getName(), arrayItem.getName());
								qho.params = new HashMap<>();
								qho.params.put("autoFlag1", baseValue);
								
								List<Long> recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);
								for (Long recId : recIds) {
									try {
										DravedorRecord tmp = DAOHelper.findByRecId(tableClass, recId, true);
										DravedorRecordHelper.setFieldValue(tmp, tableFieldComponent.getName() + "." + arrayItem.getName(), newValue);
										tmp.doUpdate();
									} catch (Throwable e) {
										throw new ERPException(ERPExceptionType.WARN, String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField.getTable().getName(), recId), e);
									}
								}
								
								if (recIds.size()>0) {
									msg += String.format(".%s ->已替换 %s 处",
											GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() +"." + arrayItem.getName()),
											recIds.size());
									result.add(msg);
								}
							}
						} else {
							qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag1 and t.%s.%s=:autoFlag2"
									, MappingUtils.getMappingEntityName(tableField.getTable().getName())
									, filterField.getName(), tableFieldComponent.getName(), arrayItem.getName());
							qho.params = new HashMap<>();
							qho.params.put("autoFlag1", DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()));
							qho.params.put("autoFlag2", baseValue);

							List<Long> recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);
							for (Long recId : recIds) {
								try {
									DravedorRecord tmp = DAOHelper.findByRecId(tableClass, recId, true);
									DravedorRecordHelper.setFieldValue(tmp, tableFieldComponent.getName() + "." + arrayItem.getName(), newValue);
									tmp.doUpdate();
								} catch (Throwable e) {
									throw new ERPException(ERPExceptionType.WARN, String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField.getTable().getName(), recId), e);
								}
							}
							
							if (recIds.size()>0) {
								msg += String.format(".%s[%s=%s] ->已替换 %s 处",
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() +"." + arrayItem.getName()),
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(), filterField.getName()),
										DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()),
										recIds.size());
								result.add(msg);
							}
						}
					} else {
						// For a plain field, every row whose field equals the old key gets
						// newValue through setFieldValue's single-name branch.
						qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag", MappingUtils.getMappingEntityName(tableField.getTable().getName()), tableField.getName());
						qho.params = new HashMap<>();
						qho.params.put("autoFlag", baseValue);
						
						List<Long> recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);
						for (Long recId : recIds) {
							try {
								DravedorRecord tmp = DAOHelper.findByRecId(tableClass, recId, true);
								DravedorRecordHelper.setFieldValue(tmp, tableField.getName(), newValue);
								tmp.doUpdate();
							} catch (Throwable e) {
								throw new ERPException(ERPExceptionType.WARN, String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
							}
						}
						
						if (recIds.size()>0) {
							msg += "."
									+ tableField.getLabel()
									+ "->已替换" + recIds.size() + "处";
							result.add(msg);
						}
					}
				}
			}
			
			// After the referencing rows, the key field itself is changed. A fresh instance is
			// loaded by the record's RecId through the class of the main field's table, given
			// newValue and saved. The instance passed in is left unchanged, and this step runs
			// once for each data type that matches baseFieldDBName.
			Class<? extends DravedorRecord> cls = (Class<? extends DravedorRecord>) ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, mainTableField.getTable().getName());
			DravedorRecord tmp = DAOHelper.findByRecId(cls, record.getRecId(), true);
			DravedorRecordHelper.setFieldValue(tmp, mainTableField.getName(), newValue);
			tmp.doUpdate();
			// The message reports the old and the new key, e.g. a change from [A01] to [A02].
			String msg = "当前记录."
					+ GOTHelper.getTableFieldLabel(mainTableField.getTable().getName(), mainTableField.getName())
					+ "->值已修改，从[" + baseValue + "]变更为[" + newValue+ "]";
			result.add(msg);
		}
	
		
		DravedorSession.ttscommit();
		
		return result;
	}
	
	/**
	 * 检查表中是否存在相关的记录
	 * @param record
	 */
	public static void checkRecordRef(DravedorRecord record) {
		// Returns quietly when there is nothing to check; otherwise it throws at the first
		// reference found, so a normal return means no checked field refers to this record's key.
		if (record==null) return;
		
		String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(record.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableEntityName);
		if (table==null) return;
		
		List<GOT_DataTypeString> dataTypes = table.getDataTypesForMainTable();
		if (dataTypes.isEmpty()) return;
		
		for (GOT_DataTypeString dataType : dataTypes) {
			GOT_DataTypeString.DataTypeRelation dataTypeRelation = dataType.getDataTypeRelation();
			if (dataTypeRelation == null) { // 不需要控制
				// A data type without a relation is skipped, and the data types after it in the
				// list are still checked. A relation with isValidateDelete() false also skips
				// only this one data type.
				continue;
			} else {
				if (!dataTypeRelation.isValidateDelete()) {
					continue;
				}
			}
			
			GOT_Table.TableField mainTableField = dataType.getRefField();
			GOT_Table.TableField dataTypeFilterField = dataType.getRefFilterField();
						
			// Only a non-empty String key is checked, because a record without a key cannot be
			// referenced.
			String baseValue = (String) DravedorRecordHelper.getFieldValue(record, mainTableField.getName());
			if (baseValue==null || "".equals(baseValue)) continue;
			
			List<GOT_DataType> subDataTypes = dataType.getSubDataTypes();
			for (GOT_DataType subDataType : subDataTypes) {			
				List<GOT_Table.TableField> refTableFields = subDataType.getRefTableFields();
				
				for (GOT_Table.TableField tableField : refTableFields) {
					// A referencing field that is the main key field itself (same table id and
					// same field id) is skipped, so the record's own key column is not treated as
					// a reference to it.
					if (tableField.getTable().getId().equals(table.getId()) && tableField.getId().equals(mainTableField.getId())) {
						continue;
					}
					QueryHqlObject qho = new QueryHqlObject();
					
					// The query shapes mirror updateRecordRef, but only RecIds are selected, to
					// test whether any row exists.
					if (tableField instanceof GOT_Table.TableFieldComponent) {
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) subDataType;
						GOT_DataTypeComponent.DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByRefDataType(dataType);
						
						GOT_Table.TableFieldComponent tableFieldComponent = (GOT_Table.TableFieldComponent) tableField;
						GOT_Table.TableField filterField = tableFieldComponent.getFilterField();
						if (filterField==null) { //不限制主表字段
							// 同组件下属性引用了关联字段
							GOT_DataTypeComponent.DataTypeArrayItem filterFieldArrayItem = null;
							List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
							for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
								if (dataTypeArrayItem.getId().equals(arrayItem.getId())) {
									continue;
								}
								
								GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
								if (!refDataType.hasMainTable()) {
									continue;
								}
								
								GOT_Table.TableField refField = refDataType.getRefField();
								if (refField.getId().equals(dataTypeFilterField.getId()) && refField.getTable().getId().equals(dataTypeFilterField.getTable().getId())) {
									filterFieldArrayItem = dataTypeArrayItem;
									break;
								}
							}
							
							if (filterFieldArrayItem!=null) {
								qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1 and t.%s.%s=:autoFlag2"
										, MappingUtils.getMappingEntityName(tableField.getTable().getName())
										, tableFieldComponent.getName(), filterFieldArrayItem.getName()
										, tableFieldComponent.getName(), arrayItem.getName());
								qho.params = new HashMap<>();
								qho.params.put("autoFlag1", DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()));
								qho.params.put("autoFlag2", baseValue);
							} else {
								qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1"
										, MappingUtils.getMappingEntityName(tableField.getTable().getName())
										, tableFieldComponent.getName(), arrayItem.getName());
								qho.params = new HashMap<>();
								qho.params.put("autoFlag1", baseValue);
							}
						} else {
							qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag1 and t.%s.%s=:autoFlag2"
									, MappingUtils.getMappingEntityName(tableField.getTable().getName())
									, filterField.getName(), tableFieldComponent.getName(), arrayItem.getName());
							qho.params = new HashMap<>();
							qho.params.put("autoFlag1", DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()));
							qho.params.put("autoFlag2", baseValue);
						}
					} else {
						qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag", MappingUtils.getMappingEntityName(tableField.getTable().getName()), tableField.getName());
						qho.params = new HashMap<>();
						qho.params.put("autoFlag", baseValue);
					}
		
					// Any first row means at least one reference exists. The WARN message then
					// names the value, the label of the referencing table and the label of the
					// field.
					Object obj = DAOHelper.getFirstResult(qho.hql, qho.params);
					if (obj!=null) {
						// 不能删除
						throw new ERPException(ERPExceptionType.WARN, 
								new StringBuilder("该数据值(").append(baseValue)
								.append(")已被引用，不能删除。\n")
								.append("表：").append(tableField.getTable().getLabel()).append("\n")
								.append("字段：").append(tableField.getLabel())
								.toString()
							);
					}
				}
			}
		}
	
	}
	
	/**
	 * 获取下一个顺序号
	 * @param numSeqId 顺序组合码
	 * @param record 当前记录
	 */
	public static String fetchNextNumSeq(String numSeqId, DravedorRecord record) {
		// An id written as "#NS(X)" is unwrapped by dropping the first four characters and then
		// the last one: "#NS(SO)" becomes "SO)" and then "SO". Other ids pass unchanged, and a
		// bare "#NS(" throws StringIndexOutOfBoundsException at the second substring.
		String _numSeqId;
		if (numSeqId.startsWith("#NS(")) {
			_numSeqId = numSeqId.substring(4);
			_numSeqId = _numSeqId.substring(0, _numSeqId.length() - 1);
		} else {
			_numSeqId = numSeqId;
		}
		
		// NumSeqManager is fetched through DataAreaHelper and also receives the record along with
		// the sequence id.
		NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
		return manager.fetchNextNumSeq(_numSeqId, record);
	}
	
	/**
	 * 回退顺序号
	 * @param numSeqId
	 * @param record
	 * @param releaseId
	 */
	public static void releaseNumSeq(String numSeqId, DravedorRecord record, String releaseId) {
		// A null or empty releaseId means there is nothing to give back, so the manager is never
		// called.
		if (releaseId==null || "".equals(releaseId)) {
			return;
		}
		
		String _numSeqId;
		// Uses the same #NS( unwrapping as fetchNextNumSeq, so fetch and release name the sequence
		// the same way.
		if (numSeqId.startsWith("#NS(")) {
			_numSeqId = numSeqId.substring(4);
			_numSeqId = _numSeqId.substring(0, _numSeqId.length() - 1);
		} else {
			_numSeqId = numSeqId;
		}
		
		NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
		manager.releaseNumSeq(_numSeqId, record, releaseId);
	}
	
	public static List<Long> getRecIds(List<? extends DravedorRecord> list) {
		// A null list yields a new, empty, mutable list rather than null; otherwise the RecIds
		// follow the list's order, duplicates included.
		List<Long> recIds = new ArrayList<>();
		if (list==null) return recIds;
		
		for (DravedorRecord record : list) {
			recIds.add(record.getRecId());
		}
		
		return recIds;
	}
}
