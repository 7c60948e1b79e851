/*
 * Base class for generated table record classes: it fills defaults on new records, converts
 * between client maps and typed properties, and writes records through a stateless session.
 * Reflection pairs each public getter with a setter of the same type. init fills properties that
 * are still null, cast converts map entries by each property's Java type, and castToMap reverses
 * this recursively for components. insert, update and delete wrap the session call in before/after
 * events; update, doUpdate and delete first require the record or its table to be in update mode.
 * The session is looked up from the current DravedorSession on every call.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterUpdateEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeUpdateEvent;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.hibernate.StatelessSession;

/**
 * 表记录的基类，即Hibernate实体（映射见MappingUtils.generateMapping：RecId为自增主键，RecVersion为乐观锁版本号）。
 * 层中生成的表类继承本类，每个表字段是一个属性（get&lt;字段名&gt;/set&lt;字段名&gt;），组合数据类型字段的属性为DravedorComponent。
 * 记录经其getter序列化给客户端，客户端的记录Map以首字母小写的字段名为key（recId、recVersion、name，组合字段为子Map）。
 * RecVersion为-1表示尚未保存的新记录。
 * 增删改经当前DravedorSession的StatelessSession进行，处于其ttsbegin/ttscommit的事务中；修改、删除的记录须以更新模式读取。
 */
public abstract class DravedorRecord {
    /** 这个值是写死的，与DravedorSession中的相同，用于获取Hibernate的StatelessSession */
    static final String hibernateSessionKey = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

    private long recId;
    private long recVersion;
    /** cast时是否按表字段的设置格式化字符串字段（不是bean属性，不会序列化给客户端） */
    private boolean fieldFormat = true;

    public long getRecId() {
        return recId;
    }

    public void setRecId(long recId) {
        this.recId = recId;
    }

    public long getRecVersion() {
        return recVersion;
    }

    public void setRecVersion(long recVersion) {
        this.recVersion = recVersion;
    }

    /**
     * 初始化新记录：分配临时RecId，RecVersion置为-1，未赋值的字段取其数据类型的默认值（已赋值的字段保持不变）
     */
    public void init() {
        // The before-init event fires before the loop, so a listener can preset fields; the loop
        // fills only getters that still return null and keeps those values.
        ApplicationEventHelper.publishEvent(new DravedorRecordBeforeInitEvent(this));
        setRecId(DataAreaHelper.getInstance(RecIdManagerForTmp.class).getNextRecId());
        setRecVersion(-1);
        try {
            // getMethods also returns inherited public getters such as getRecId, but primitive
            // getters box to a non-null value and are skipped. getClass is excluded by
            // getFieldName.
            for (Method getter : getClass().getMethods()) {
                Method setter = getSetter(getClass(), getter);
                // A property is filled only if a setter takes exactly the getter's return type and
                // the current value is null.
                if (setter == null || getter.invoke(this) != null) {
                    continue;
                }
                Class<?> type = getter.getReturnType();
                if (DravedorComponent.class.isAssignableFrom(type)) {
                    // Component-typed properties get a new layered instance instead of a converted
                    // default.
                    setter.invoke(this, ObjectContainer.newLayeredInstance(type));
                } else {
                    // The null input asks cast for the data type's default, with the same flags
                    // that cast(Map) uses.
                    setter.invoke(this, DataTypeHelper.cast(getDataType(type), null, true, true));
                }
            }
        } catch (ReflectiveOperationException e) {
            // If reflection fails, the after-init event is not published, but the temporary RecId
            // and RecVersion -1 are already set.
            throw new ERPException(String.format("初始化记录%s出错", getClass().getName()), e);
        }
        ApplicationEventHelper.publishEvent(new DravedorRecordAfterInitEvent(this));
    }

    /**
     * 关闭字段格式化：之后的cast不再按表字段的Trim、长度、大小写设置格式化字符串值
     */
    public void doCloseFieldFormat() {
        // No method here sets the flag back to true, so formatting stays off for the life of this
        // instance.
        this.fieldFormat = false;
    }

    /**
     * 将客户端的记录Map写入字段。key为首字母小写的字段名，没有对应属性的key被忽略；
     * 值按属性的数据类型经DataTypeHelper.cast转换（null取默认值），组合字段的值为以数组项名（首字母小写）为key的子Map。
     */
    public void cast(Map<String, Object> map) {
        // Table metadata is loaded lazily, at most once per call, and only when a String value
        // reaches formatting.
        GOT_Table table = null;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Example: the key "recId" becomes "RecId", which finds getRecId and the setter
            // setRecId(long).
            String fieldName = StringHelper.upperFirst(entry.getKey());
            Method getter = getGetter(getClass(), fieldName);
            Method setter = getter == null ? null : getSetter(getClass(), getter);
            // Keys with no getter, or with a getter that has no matching setter, are skipped
            // without error.
            if (setter == null) {
                continue;
            }
            Class<?> type = getter.getReturnType();
            Object value = entry.getValue();
            try {
                if (DravedorComponent.class.isAssignableFrom(type)) {
                    // Item values are stored as strings with upper-cased keys ("city" becomes
                    // "City"). A value that is not a Map, including null, yields an empty item
                    // map.
                    Map<String, String> arrayItemValues = new HashMap<String, String>();
                    if (value instanceof Map) {
                        for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet()) {
                            arrayItemValues.put(StringHelper.upperFirst(item.getKey().toString()), item.getValue() == null ? null : item.getValue().toString());
                        }
                    }
                    // The component's data type name is resolved from its Java class through the
                    // layered entity manager.
                    String dataTypeName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(type);
                    setter.invoke(this, DataTypeHelper.castComponent(dataTypeName, arrayItemValues));
                    continue;
                }
                // Values whose class is assignable to the property type, autoboxing included (Long
                // into long), are kept as they are. Others are converted from their toString text;
                // for example, the String "12" for a Long property goes through cast as TypeLong.
                if (value == null || !ClassUtils.isAssignable(value.getClass(), type, true)) {
                    DravedorDataType dataType = getDataType(type);
                    // TypeNone values such as byte[] are passed through unconverted; a type
                    // mismatch then surfaces as an IllegalArgumentException from the setter.
                    if (dataType != DravedorDataType.TypeNone) {
                        value = DataTypeHelper.cast(dataType, value == null ? null : value.toString(), true, true);
                    }
                }
                // Values that already arrived as Strings are formatted too, but only for fields
                // whose table field is a TableFieldString.
                if (fieldFormat && value instanceof String) {
                    if (table == null) {
                        table = GOTHelper.getTableEntity(getClass());
                    }
                    GOT_Table.TableField tableField = table.getTableFieldByName(fieldName);
                    if (tableField instanceof GOT_Table.TableFieldString) {
                        value = DravedorString.formatValue((GOT_Table.TableFieldString) tableField, (String) value);
                    }
                }
                setter.invoke(this, value);
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                // The first failing entry stops the loop; entries already applied keep their new
                // values.
                throw new ERPException(ERPExceptionType.WARN, String.format("设置记录%s字段%s的值【%s】出错", getClass().getName(), fieldName, value), e);
            }
        }
    }

    /**
     * cast的逆操作：各属性（getter）以首字母小写的名称为key，组合字段为子Map
     */
    public Map<String, Object> castToMap() {
        // Every public no-argument get/is method is included, not only mapped table fields.
        return toMap(this);
    }

    /**
     * 在当前事务层次将本表设为更新模式（true）或取消更新模式（false），须在事务中调用
     */
    public void selectForUpdate(boolean forUpdate) {
        // The mode is recorded in the session per record class, so it applies to every record of
        // this table in that session, not only to this instance.
        if (forUpdate) {
            getDravedorSession().enableUpdateMode(getClass());
        } else {
            getDravedorSession().enableReadOnlyMode(getClass());
        }
    }

    public void insert() {
        ApplicationEventHelper.publishEvent(new DravedorRecordBeforeInsertEvent(this));
        // insert performs no update-mode check; the Hibernate entity name comes from MappingUtils
        // for this class.
        getStatelessSession().insert(MappingUtils.getMappingEntityName(getClass()), this);
        ApplicationEventHelper.publishEvent(new DravedorRecordAfterInsertEvent(this));
    }

    /**
     * 更新记录。RecVersion与数据库中的不一致（记录已被他人修改）时Hibernate拒绝更新（StaleObjectStateException），成功后RecVersion加1
     */
    public void update() {
        // The check runs before the before-update event, so a rejected update publishes no events.
        checkForUpdate();
        ApplicationEventHelper.publishEvent(new DravedorRecordBeforeUpdateEvent(this));
        getStatelessSession().update(MappingUtils.getMappingEntityName(getClass()), this);
        ApplicationEventHelper.publishEvent(new DravedorRecordAfterUpdateEvent(this));
    }

    /**
     * 同update，但不发布事件
     */
    public void doUpdate() {
        checkForUpdate();
        getStatelessSession().update(MappingUtils.getMappingEntityName(getClass()), this);
    }

    public void delete() {
        // As in update, a rejected delete fails before any event is published.
        checkForUpdate();
        ApplicationEventHelper.publishEvent(new DravedorRecordBeforeDeleteEvent(this));
        getStatelessSession().delete(MappingUtils.getMappingEntityName(getClass()), this);
        ApplicationEventHelper.publishEvent(new DravedorRecordAfterDeleteEvent(this));
    }

    /**
     * 只有在事务中以更新模式读取的记录（或已selectForUpdate(true)的表的记录）才能修改、删除
     */
    private void checkForUpdate() {
        GOTDravedorSession session = getDravedorSession();
        // Either condition is enough: this record was read for update, or the whole table is in
        // update mode.
        if (!session.isRecordForUpdate(this) && !session.isUpdateMode(getClass())) {
            throw new ERPException(ERPExceptionType.WARN, String.format("记录%s[RecId=%s]未在事务中以更新模式读取，不能修改或删除，请以更新模式读取记录或调用selectForUpdate(true)!", getClass().getName(), getRecId()));
        }
    }

    static GOTDravedorSession getDravedorSession() {
        // The current session must be a GOTDravedorSession; any other type fails this cast with
        // ClassCastException.
        GOTDravedorSession session = (GOTDravedorSession) ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
        if (session == null) {
            throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
        }
        return session;
    }

    static StatelessSession getStatelessSession() {
        // Each persistence call fetches the stateless session anew through the current
        // DravedorSession, using the shared key.
        return getDravedorSession().getStatelessSession(hibernateSessionKey);
    }

    private static Map<String, Object> toMap(Object bean) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            // Component values are converted recursively through this same method, giving nested
            // maps.
            for (Method getter : bean.getClass().getMethods()) {
                String fieldName = getFieldName(getter);
                if (fieldName == null) {
                    continue;
                }
                Object value = getter.invoke(bean);
                if (value instanceof DravedorComponent) {
                    value = toMap(value);
                }
                // For example, getRecId becomes "recId", and a primitive boolean isActive becomes
                // "active".
                map.put(StringHelper.lowerFirst(fieldName), value);
            }
        } catch (ReflectiveOperationException e) {
            throw new ERPException(String.format("读取%s的字段值出错", bean.getClass().getName()), e);
        }
        return map;
    }

    /**
     * getter对应的字段名（getXxx、布尔的isXxx），不是getter时为null
     */
    private static String getFieldName(Method method) {
        // Static methods, methods with parameters and methods declared by Object (such as
        // getClass) do not count as getters.
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length > 0 || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        // The length checks reject the bare names "get" and "is".
        if (name.startsWith("get") && name.length() > 3) {
            return name.substring(3);
        }
        // The "is" form counts only for a primitive boolean return, so isX returning the Boolean
        // wrapper is not a getter.
        if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
            return name.substring(2);
        }
        return null;
    }

    private static Method getGetter(Class<?> cls, String fieldName) {
        // The "get" form is tried first, so it wins when both getX and isX exist.
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method getter = cls.getMethod(prefix + fieldName);
                // This rejects methods that have a matching name but fail the getter rules, such
                // as an isX returning a non-boolean type.
                if (getFieldName(getter) != null) {
                    return getter;
                }
            } catch (NoSuchMethodException e) {
                // 尝试下一种写法
            }
        }
        return null;
    }

    private static Method getSetter(Class<?> cls, Method getter) {
        String fieldName = getFieldName(getter);
        if (fieldName == null) {
            return null;
        }
        try {
            // The setter must take exactly the getter's return type; overloads with other
            // parameter types are not found.
            return cls.getMethod("set" + fieldName, getter.getReturnType());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * 属性的Java类型对应的数据类型，与MappingUtils映射的类型一致；其它类型（如Blob的byte[]）为TypeNone
     */
    private static DravedorDataType getDataType(Class<?> type) {
        // Primitives are mapped to wrappers first, so long and Long both give TypeLong.
        type = ClassUtils.primitiveToWrapper(type);
        if (String.class.equals(type)) {
            return DravedorDataType.TypeString;
        } else if (Long.class.equals(type)) {
            return DravedorDataType.TypeLong;
        } else if (BigDecimal.class.equals(type)) {
            return DravedorDataType.TypeDecimal;
        } else if (Date.class.equals(type)) {
            return DravedorDataType.TypeDate;
        } else if (Time.class.equals(type)) {
            return DravedorDataType.TypeTime;
        } else if (Timestamp.class.equals(type)) {
            return DravedorDataType.TypeDateTime;
        } else if (Boolean.class.equals(type)) {
            return DravedorDataType.TypeBoolean;
        } else if (Integer.class.equals(type)) {
            // Integer-typed properties are treated as enum fields.
            return DravedorDataType.TypeEnum;
        }
        return DravedorDataType.TypeNone;
    }
}
