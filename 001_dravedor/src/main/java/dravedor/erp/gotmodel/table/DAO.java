/*
 * Declares reads, bulk updates and inserts for one data area as overload families that differ only
 * in how parameters are passed, whether a page window applies, and whether rows are read for
 * update. The families are split by result shape: typed records, Object[] rows, projected
 * properties, alias-keyed maps, counts and single values, with the native SQL families after the
 * HQL ones. In DAOStatelessSessionImpl every overload funnels into a few private helpers, so
 * overloads given equivalent arguments behave alike.
 */
package dravedor.erp.gotmodel.table;

import java.util.List;
import java.util.Map;

/**
 * 数据访问接口，每个账套一个实例（GOTModelManager.initDataAreaDAOs登记），经DAOHelper使用。
 * _ejbql为HQL（实体名见MappingUtils.getMappingEntityName），_sqlString为SQL；参数为按位置的Object[]（?）或按名称的Map（:name）。
 * _startIndex、_height为分页的起始行和行数；_lockForUpdate为true时以更新模式（select ... for update）读取记录，须在事务中调用。
 */
public interface DAO {

    /**
     * Row limit reported by the implementation (10000 in DAOStatelessSessionImpl). The paged
     * overloads receive their row count only through _height.
     */
    int getMaxListSize();

    /**
     * This is the only untyped paged HQL read that takes a named-parameter map. Elements are
     * whatever the select yields: entities, scalars, or Object[] rows.
     */
    List<Object> getList(String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Object[] _params);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, int _startIndex, int _height);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Object[] _params, int _startIndex, int _height);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height);

    /**
     * Elements are not converted. A multi-item select yields one Object[] per row in select order,
     * while a single-item select yields bare values rather than one-element arrays.
     */
    List<Object[]> getRecordsList(String _ejbql);

    List<Object[]> getRecordsList(String _ejbql, Object[] _params);

    List<Object[]> getRecordsList(String _ejbql, Map<String, Object> _paramsMap);

    List<Object[]> getRecordsList(String _ejbql, int _startIndex, int _height);

    List<Object[]> getRecordsList(String _ejbql, Object[] _params, int _startIndex, int _height);

    List<Object[]> getRecordsList(String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height);

    /**
     * Returns a raw List of projected values. The element type follows the select clause: one
     * property gives its values directly, and two properties give Object[] pairs.
     */
    List getPropertiesList(String _ejbql);

    List getPropertiesList(String _ejbql, Object[] _params);

    List getPropertiesList(String _ejbql, Map<String, Object> _paramsMap);

    List getPropertiesList(String _ejbql, int _startIndex, int _height);

    List getPropertiesList(String _ejbql, Object[] _params, int _startIndex, int _height);

    List getPropertiesList(String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height);

    /**
     * Each row becomes a Map from the select's aliases to their values, built by Hibernate's
     * ALIAS_TO_ENTITY_MAP transformer.
     */
    List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql);

    List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, Object[] _params);

    List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, Map<String, Object> _paramsMap);

    List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, int _startIndex, int _height);

    List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, Object[] _params, int _startIndex, int _height);

    List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height);

    /**
     * Counts by rewriting the query to SELECT COUNT(*) from its first from onward and dropping a
     * trailing order by. The count is narrowed to int.
     */
    int getListCounts(String _ejbql);

    int getListCounts(String _ejbql, Object[] _params);

    int getListCounts(String _ejbql, Map<String, Object> _paramsMap);

    /**
     * Returns a single value or entity, or null when nothing matches. Hibernate throws
     * NonUniqueResultException when more than one row comes back, so the query must identify at
     * most one row.
     */
    Object getUniqueResult(String _ejbql);

    Object getUniqueResult(String _ejbql, Object[] _params);

    Object getUniqueResult(String _ejbql, Map<String, Object> _paramsMap);

    <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql);

    <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, Object[] _params);

    <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap);

    <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, boolean _lockForUpdate);

    <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, Object[] _params, boolean _lockForUpdate);

    <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap, boolean _lockForUpdate);

    /**
     * These are untyped versions of the generic getUniqueRecord overloads. The result is cast to
     * DravedorRecord, so a query returning anything else fails with ClassCastException.
     */
    DravedorRecord getUniqueRecord(String _ejbql);

    DravedorRecord getUniqueRecord(String _ejbql, Object[] _params);

    DravedorRecord getUniqueRecord(String _ejbql, Map<String, Object> _paramsMap);

    /**
     * With _lockForUpdate true, the row is read with LockMode.UPGRADE and then registered with the
     * current DravedorSession as read for update. A null result is returned unchanged.
     */
    DravedorRecord getUniqueRecord(String _ejbql, boolean _lockForUpdate);

    DravedorRecord getUniqueRecord(String _ejbql, Object[] _params, boolean _lockForUpdate);

    DravedorRecord getUniqueRecord(String _ejbql, Map<String, Object> _paramsMap, boolean _lockForUpdate);

    <T extends DravedorRecord> T findByRecId(Class<T> _classT, Long _recId);

    <T extends DravedorRecord> T findByRecId(Class<T> _classT, Long _recId, boolean _lockForUpdate);

    /**
     * Looks a record up by table name instead of class, and never locks, unlike the Class-based
     * findByRecId overloads.
     */
    DravedorRecord findByRecId(String _tableName, Long _recId);

    /**
     * Returns the first row or null. Unlike getUniqueResult, extra matches raise no error because
     * the query is cut to one row.
     */
    Object getFirstResult(String _ejbql);

    Object getFirstResult(String _ejbql, Object[] _params);

    Object getFirstResult(String _ejbql, Map<String, Object> _paramsMap);

    /**
     * Runs a bulk HQL update or delete and returns the affected row count. There is no overload
     * without parameters; an empty array binds nothing.
     */
    int executeUpdate(String _jpql, Object[] _params);

    int executeUpdate(String _jpql, Map<String, Object> _paramsMap);

    <T extends DravedorRecord> void batchInsertRecords(List<T> _entities);

    <T extends DravedorRecord> T findRecord(Class<T> _classT, String _key, Object _value);

    <T extends DravedorRecord> T findRecord(Class<T> _classT, String _key, Object _value, boolean _lockForUpdate);

    <T extends DravedorRecord> T findRecord(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue);

    <T extends DravedorRecord> T findRecord(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, int _startIndex, int _height);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, int _startIndex, int _height);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, List<FieldOrderBy> _listOrderBy);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, List<FieldOrderBy> _listOrderBy);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, List<FieldOrderBy> _listOrderBy, int _startIndex, int _height);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, List<FieldOrderBy> _listOrderBy, int _startIndex, int _height);

    /**
     * The native SQL families start here. They use the same parameter conventions, but results are
     * raw column values rather than mapped records, and none of them offers a lock.
     */
    Object sqlQueryToUniqueResult(String _sqlString);

    Object sqlQueryToUniqueResult(String _sqlString, Map<String, Object> _paramsMap);

    Object sqlQueryToUniqueResult(String _sqlString, Object[] _params);

    /**
     * One-column selects give plain values per row; wider selects give an Object[] per row.
     */
    List<Object> sqlQueryToList(String _sqlString);

    List<Object> sqlQueryToList(String _sqlString, Map<String, Object> _paramsMap);

    List<Object> sqlQueryToList(String _sqlString, Object[] _params);

    List<Object> sqlQueryToList(String _sqlString, Object[] _params, int _startIndex, int _height);

    List<Object> sqlQueryToList(String _sqlString, Map<String, Object> _paramsMap, int _startIndex, int _height);

    /**
     * Each row is a Map keyed by the result columns' aliases.
     */
    List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString);

    List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString, Object[] _params);

    List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString, Map<String, Object> _paramsMap);

    List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString, Object[] _params, int _startIndex, int _height);

    List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString, Map<String, Object> _paramsMap, int _startIndex, int _height);

    /**
     * Runs any native statement and returns the count that executeUpdate reports.
     */
    int sqlExecuteUpdate(String _sqlString);

    int sqlExecuteUpdate(String _sqlString, Map<String, Object> _paramsMap);

    int sqlExecuteUpdate(String _sqlString, Object[] _params);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Object[] _params, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, int _startIndex, int _height, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Object[] _params, int _startIndex, int _height, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, int _startIndex, int _height, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, int _startIndex, int _height, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, List<FieldOrderBy> _listOrderBy, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, List<FieldOrderBy> _listOrderBy, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, List<FieldOrderBy> _listOrderBy, int _startIndex, int _height, boolean _lockForUpdate);

    <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, List<FieldOrderBy> _listOrderBy, int _startIndex, int _height, boolean _lockForUpdate);

}
