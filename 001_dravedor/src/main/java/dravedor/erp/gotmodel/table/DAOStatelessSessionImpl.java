/*
 * Each public overload only routes. It picks createQuery for HQL or createSQLQuery for native SQL,
 * or createFindQuery to generate HQL from field values. It then optionally calls setPage for a
 * window, and finally runs the query through list, uniqueResult or firstResult, with or without a
 * lock. setParameters binds by the shape the overload passes: Object[] by position, Map by name,
 * or null for nothing. The helpers share no instance state; the session and the DravedorSession
 * used for marking are looked up on each call, so all work lands in whatever context is current
 * then. getCountHql rewrites an existing query for counting.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.hibernate.MappingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.StatelessSession;
import org.hibernate.transform.Transformers;

/**
 * 基于Hibernate StatelessSession的DAO实现：经当前DravedorSession（GOTDravedorSession）的StatelessSession执行HQL和SQL，
 * 处于其ttsbegin/ttscommit的事务中。以更新模式读取（_lockForUpdate）时加行锁（LockMode.UPGRADE），
 * 并将读到的记录标记为在当前事务层次以更新模式读取。
 */
@SuppressWarnings("unchecked")
public class DAOStatelessSessionImpl implements DAO {
    /**一次查询最多返回的记录数*/
    private static final int MAX_LIST_SIZE = 10000;

    /**所属账套*/
    private String dataAreaName;

    /**
     * Only stores the data area name. Sessions are looked up per call through getSession rather
     * than held by the instance.
     */
    public DAOStatelessSessionImpl(String dataAreaName) {
        this.dataAreaName = dataAreaName;
    }

    @Override
    public int getMaxListSize() {
        return MAX_LIST_SIZE;
    }

    @Override
    public List<Object> getList(String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height) {
        // No lock and no result transformer are applied: Hibernate's list is returned as-is.
        return list(setPage(createQuery(_ejbql, _paramsMap), _startIndex, _height), false);
    }

    @Override
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql) {
        // _classT is not used to build or check the query; the HQL alone decides what is loaded.
        // The list is returned as List<T> unchecked, so a class mismatch shows up only as a
        // ClassCastException when elements are read.
        return list(createQuery(_ejbql, null), false);
    }

    @Override
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Object[] _params) {
        // Positional values bind to the ? placeholders from index 0 in array order.
        return list(createQuery(_ejbql, _params), false);
    }

    @Override
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap) {
        return list(createQuery(_ejbql, _paramsMap), false);
    }

    @Override
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, int _startIndex, int _height) {
        // Paging example: _startIndex 20 with _height 10 returns the 21st to 30th rows in the
        // query's order. Without an order by, that order is whatever the database produces.
        return list(setPage(createQuery(_ejbql, null), _startIndex, _height), false);
    }

    @Override
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Object[] _params, int _startIndex, int _height) {
        return list(setPage(createQuery(_ejbql, _params), _startIndex, _height), false);
    }

    @Override
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height) {
        return list(setPage(createQuery(_ejbql, _paramsMap), _startIndex, _height), false);
    }

    @Override
    public List<Object[]> getRecordsList(String _ejbql) {
        // Follows the same query path as getRecordList; only the declared element type differs,
        // and nothing checks that each row really is an Object[].
        return list(createQuery(_ejbql, null), false);
    }

    @Override
    public List<Object[]> getRecordsList(String _ejbql, Object[] _params) {
        return list(createQuery(_ejbql, _params), false);
    }

    @Override
    public List<Object[]> getRecordsList(String _ejbql, Map<String, Object> _paramsMap) {
        return list(createQuery(_ejbql, _paramsMap), false);
    }

    @Override
    public List<Object[]> getRecordsList(String _ejbql, int _startIndex, int _height) {
        return list(setPage(createQuery(_ejbql, null), _startIndex, _height), false);
    }

    @Override
    public List<Object[]> getRecordsList(String _ejbql, Object[] _params, int _startIndex, int _height) {
        return list(setPage(createQuery(_ejbql, _params), _startIndex, _height), false);
    }

    @Override
    public List<Object[]> getRecordsList(String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height) {
        return list(setPage(createQuery(_ejbql, _paramsMap), _startIndex, _height), false);
    }

    @Override
    public List getPropertiesList(String _ejbql) {
        // Identical to getRecordsList apart from the raw return type.
        return list(createQuery(_ejbql, null), false);
    }

    @Override
    public List getPropertiesList(String _ejbql, Object[] _params) {
        return list(createQuery(_ejbql, _params), false);
    }

    @Override
    public List getPropertiesList(String _ejbql, Map<String, Object> _paramsMap) {
        return list(createQuery(_ejbql, _paramsMap), false);
    }

    @Override
    public List getPropertiesList(String _ejbql, int _startIndex, int _height) {
        return list(setPage(createQuery(_ejbql, null), _startIndex, _height), false);
    }

    @Override
    public List getPropertiesList(String _ejbql, Object[] _params, int _startIndex, int _height) {
        return list(setPage(createQuery(_ejbql, _params), _startIndex, _height), false);
    }

    @Override
    public List getPropertiesList(String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height) {
        return list(setPage(createQuery(_ejbql, _paramsMap), _startIndex, _height), false);
    }

    @Override
    public List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql) {
        // The transformer is attached after the parameters are bound. Rows come back as maps
        // instead of arrays.
        return list(createQuery(_ejbql, null).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP), false);
    }

    @Override
    public List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, Object[] _params) {
        return list(createQuery(_ejbql, _params).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP), false);
    }

    @Override
    public List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, Map<String, Object> _paramsMap) {
        return list(createQuery(_ejbql, _paramsMap).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP), false);
    }

    @Override
    public List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, int _startIndex, int _height) {
        // Paging limits the query's rows first, and each remaining row is then turned into a map.
        return list(setPage(createQuery(_ejbql, null), _startIndex, _height).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP), false);
    }

    @Override
    public List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, Object[] _params, int _startIndex, int _height) {
        return list(setPage(createQuery(_ejbql, _params), _startIndex, _height).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP), false);
    }

    @Override
    public List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height) {
        return list(setPage(createQuery(_ejbql, _paramsMap), _startIndex, _height).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP), false);
    }

    @Override
    public int getListCounts(String _ejbql) {
        // Example: "select o from Order o where o.qty > ? order by o.id" becomes "SELECT COUNT(*)
        // from Order o where o.qty > ?". The same params still bind because no ? was removed.
        // Hibernate returns the count as a Long, which intValue narrows to int.
        return ((Number) createQuery(getCountHql(_ejbql), null).uniqueResult()).intValue();
    }

    @Override
    public int getListCounts(String _ejbql, Object[] _params) {
        return ((Number) createQuery(getCountHql(_ejbql), _params).uniqueResult()).intValue();
    }

    @Override
    public int getListCounts(String _ejbql, Map<String, Object> _paramsMap) {
        // Every map entry is bound, so each name must still occur in the shortened HQL, not only
        // in the dropped order by part.
        return ((Number) createQuery(getCountHql(_ejbql), _paramsMap).uniqueResult()).intValue();
    }

    @Override
    public Object getUniqueResult(String _ejbql) {
        // Calls Query.uniqueResult directly, with no lock and no marking.
        return createQuery(_ejbql, null).uniqueResult();
    }

    @Override
    public Object getUniqueResult(String _ejbql, Object[] _params) {
        return createQuery(_ejbql, _params).uniqueResult();
    }

    @Override
    public Object getUniqueResult(String _ejbql, Map<String, Object> _paramsMap) {
        return createQuery(_ejbql, _paramsMap).uniqueResult();
    }

    @Override
    public <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql) {
        // Goes through the private uniqueResult helper with the lock off. The cast to T is
        // unchecked, so a wrong _classT is not detected here.
        return (T) uniqueResult(createQuery(_ejbql, null), false);
    }

    @Override
    public <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, Object[] _params) {
        return (T) uniqueResult(createQuery(_ejbql, _params), false);
    }

    @Override
    public <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap) {
        return (T) uniqueResult(createQuery(_ejbql, _paramsMap), false);
    }

    @Override
    public <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, boolean _lockForUpdate) {
        // With true, the helper sets LockMode.UPGRADE before the query runs and marks the returned
        // record afterwards.
        return (T) uniqueResult(createQuery(_ejbql, null), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, Object[] _params, boolean _lockForUpdate) {
        return (T) uniqueResult(createQuery(_ejbql, _params), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap, boolean _lockForUpdate) {
        return (T) uniqueResult(createQuery(_ejbql, _paramsMap), _lockForUpdate);
    }

    @Override
    public DravedorRecord getUniqueRecord(String _ejbql) {
        // The cast to DravedorRecord is checked, so a query returning a scalar fails here with
        // ClassCastException. Null passes through unchanged.
        return (DravedorRecord) uniqueResult(createQuery(_ejbql, null), false);
    }

    @Override
    public DravedorRecord getUniqueRecord(String _ejbql, Object[] _params) {
        return (DravedorRecord) uniqueResult(createQuery(_ejbql, _params), false);
    }

    @Override
    public DravedorRecord getUniqueRecord(String _ejbql, Map<String, Object> _paramsMap) {
        return (DravedorRecord) uniqueResult(createQuery(_ejbql, _paramsMap), false);
    }

    @Override
    public DravedorRecord getUniqueRecord(String _ejbql, boolean _lockForUpdate) {
        return (DravedorRecord) uniqueResult(createQuery(_ejbql, null), _lockForUpdate);
    }

    @Override
    public DravedorRecord getUniqueRecord(String _ejbql, Object[] _params, boolean _lockForUpdate) {
        return (DravedorRecord) uniqueResult(createQuery(_ejbql, _params), _lockForUpdate);
    }

    @Override
    public DravedorRecord getUniqueRecord(String _ejbql, Map<String, Object> _paramsMap, boolean _lockForUpdate) {
        return (DravedorRecord) uniqueResult(createQuery(_ejbql, _paramsMap), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> T findByRecId(Class<T> _classT, Long _recId) {
        // Delegates with the lock off: the read uses LockMode.NONE and marks nothing.
        return findByRecId(_classT, _recId, false);
    }

    @Override
    public <T extends DravedorRecord> T findByRecId(Class<T> _classT, Long _recId, boolean _lockForUpdate) {
        // StatelessSession.get is keyed by the entity name MappingUtils derives from the class,
        // the same naming the HQL lookups use. LockMode.NONE applies no lock.
        T record = (T) getSession().get(MappingUtils.getMappingEntityName(_classT), _recId, _lockForUpdate ? LockMode.UPGRADE : LockMode.NONE);
        // Only a found record is marked; a missing id returns null without touching the
        // DravedorSession.
        if (_lockForUpdate && record != null) {
            markForUpdate(record);
        }
        return record;
    }

    @Override
    public DravedorRecord findByRecId(String _tableName, Long _recId) {
        // Uses the two-argument get, so there is no lock mode and no marking for any table.
        return (DravedorRecord) getSession().get(MappingUtils.getMappingEntityName(_tableName), _recId);
    }

    @Override
    public Object getFirstResult(String _ejbql) {
        // firstResult caps the query at one row, so several matches never raise the error that
        // getUniqueResult would.
        return firstResult(createQuery(_ejbql, null), false);
    }

    @Override
    public Object getFirstResult(String _ejbql, Object[] _params) {
        return firstResult(createQuery(_ejbql, _params), false);
    }

    @Override
    public Object getFirstResult(String _ejbql, Map<String, Object> _paramsMap) {
        return firstResult(createQuery(_ejbql, _paramsMap), false);
    }

    @Override
    public int executeUpdate(String _jpql, Object[] _params) {
        // Runs directly in the database and returns the affected row count. It neither locks nor
        // marks any record.
        return createQuery(_jpql, _params).executeUpdate();
    }

    @Override
    public int executeUpdate(String _jpql, Map<String, Object> _paramsMap) {
        return createQuery(_jpql, _paramsMap).executeUpdate();
    }

    @Override
    public <T extends DravedorRecord> void batchInsertRecords(List<T> _entities) {
        // The session is fetched once for the whole loop, and an empty list does nothing. Each
        // entity is inserted under the name mapped for its runtime class, so a list may mix record
        // types. StatelessSession.insert issues each insert immediately, so an exception stops the
        // loop with the earlier rows already written in the current transaction.
        StatelessSession session = getSession();
        for (T entity : _entities) {
            session.insert(MappingUtils.getMappingEntityName(entity.getClass()), entity);
        }
    }

    @Override
    public <T extends DravedorRecord> T findRecord(Class<T> _classT, String _key, Object _value) {
        // The single key and value become a one-element list, and the first match is returned.
        // When several records match, the table's default order from FieldOrderBy.calcListOrderBy,
        // if it supplies one, decides which record that is.
        return (T) firstResult(createFindQuery(_classT, getFieldKeyValues(_key, _value), null), false);
    }

    @Override
    public <T extends DravedorRecord> T findRecord(Class<T> _classT, String _key, Object _value, boolean _lockForUpdate) {
        // The lock applies to a query cut to one row, so only the returned record is marked.
        return (T) firstResult(createFindQuery(_classT, getFieldKeyValues(_key, _value), null), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> T findRecord(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue) {
        return (T) firstResult(createFindQuery(_classT, _listFieldKeyValue, null), false);
    }

    @Override
    public <T extends DravedorRecord> T findRecord(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, boolean _lockForUpdate) {
        return (T) firstResult(createFindQuery(_classT, _listFieldKeyValue, null), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue) {
        // An empty _listFieldKeyValue produces no where clause, so every record of the entity is
        // returned in default order.
        return list(createFindQuery(_classT, _listFieldKeyValue, null), false);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value) {
        return list(createFindQuery(_classT, getFieldKeyValues(_key, _value), null), false);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, int _startIndex, int _height) {
        // Paging follows the order by generated from the default sort, because no explicit order
        // is passed.
        return list(setPage(createFindQuery(_classT, _listFieldKeyValue, null), _startIndex, _height), false);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, int _startIndex, int _height) {
        return list(setPage(createFindQuery(_classT, getFieldKeyValues(_key, _value), null), _startIndex, _height), false);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, List<FieldOrderBy> _listOrderBy) {
        // An explicit _listOrderBy replaces the default sort entirely. An empty list produces no
        // order by at all, because only null triggers the default.
        return list(createFindQuery(_classT, _listFieldKeyValue, _listOrderBy), false);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, List<FieldOrderBy> _listOrderBy) {
        return list(createFindQuery(_classT, getFieldKeyValues(_key, _value), _listOrderBy), false);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, List<FieldOrderBy> _listOrderBy, int _startIndex, int _height) {
        return list(setPage(createFindQuery(_classT, _listFieldKeyValue, _listOrderBy), _startIndex, _height), false);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, List<FieldOrderBy> _listOrderBy, int _startIndex, int _height) {
        return list(setPage(createFindQuery(_classT, getFieldKeyValues(_key, _value), _listOrderBy), _startIndex, _height), false);
    }

    @Override
    public Object sqlQueryToUniqueResult(String _sqlString) {
        // Table and column names must be the database's own, not entity names. Returns null for no
        // row; Hibernate throws when more than one row comes back.
        return createSQLQuery(_sqlString, null).uniqueResult();
    }

    @Override
    public Object sqlQueryToUniqueResult(String _sqlString, Map<String, Object> _paramsMap) {
        return createSQLQuery(_sqlString, _paramsMap).uniqueResult();
    }

    @Override
    public Object sqlQueryToUniqueResult(String _sqlString, Object[] _params) {
        return createSQLQuery(_sqlString, _params).uniqueResult();
    }

    @Override
    public List<Object> sqlQueryToList(String _sqlString) {
        // Rows are not transformed: a one-column select gives plain values, and a wider one gives
        // an Object[] per row.
        return list(createSQLQuery(_sqlString, null), false);
    }

    @Override
    public List<Object> sqlQueryToList(String _sqlString, Map<String, Object> _paramsMap) {
        return list(createSQLQuery(_sqlString, _paramsMap), false);
    }

    @Override
    public List<Object> sqlQueryToList(String _sqlString, Object[] _params) {
        return list(createSQLQuery(_sqlString, _params), false);
    }

    @Override
    public List<Object> sqlQueryToList(String _sqlString, Object[] _params, int _startIndex, int _height) {
        // For native SQL, Hibernate's dialect renders the window into the statement it sends.
        return list(setPage(createSQLQuery(_sqlString, _params), _startIndex, _height), false);
    }

    @Override
    public List<Object> sqlQueryToList(String _sqlString, Map<String, Object> _paramsMap, int _startIndex, int _height) {
        return list(setPage(createSQLQuery(_sqlString, _paramsMap), _startIndex, _height), false);
    }

    @Override
    public List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString) {
        // Map keys are the aliases of the result columns.
        return list(createSQLQuery(_sqlString, null).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP), false);
    }

    @Override
    public List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString, Object[] _params) {
        return list(createSQLQuery(_sqlString, _params).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP), false);
    }

    @Override
    public List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString, Map<String, Object> _paramsMap) {
        return list(createSQLQuery(_sqlString, _paramsMap).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP), false);
    }

    @Override
    public List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString, Object[] _params, int _startIndex, int _height) {
        return list(setPage(createSQLQuery(_sqlString, _params), _startIndex, _height).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP), false);
    }

    @Override
    public List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString, Map<String, Object> _paramsMap, int _startIndex, int _height) {
        return list(setPage(createSQLQuery(_sqlString, _paramsMap), _startIndex, _height).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP), false);
    }

    @Override
    public int sqlExecuteUpdate(String _sqlString) {
        // The stateless session keeps no cache of records, so later reads go to the database and
        // see the change.
        return createSQLQuery(_sqlString, null).executeUpdate();
    }

    @Override
    public int sqlExecuteUpdate(String _sqlString, Map<String, Object> _paramsMap) {
        return createSQLQuery(_sqlString, _paramsMap).executeUpdate();
    }

    @Override
    public int sqlExecuteUpdate(String _sqlString, Object[] _params) {
        return createSQLQuery(_sqlString, _params).executeUpdate();
    }

    @Override
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, boolean _lockForUpdate) {
        // Locked list: after the query returns, every entity in the result is marked for update,
        // including entities inside Object[] rows.
        return list(createQuery(_ejbql, null), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Object[] _params, boolean _lockForUpdate) {
        return list(createQuery(_ejbql, _params), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap, boolean _lockForUpdate) {
        return list(createQuery(_ejbql, _paramsMap), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, int _startIndex, int _height, boolean _lockForUpdate) {
        // With both a lock and a page, only rows inside the window are returned and marked.
        return list(setPage(createQuery(_ejbql, null), _startIndex, _height), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Object[] _params, int _startIndex, int _height, boolean _lockForUpdate) {
        return list(setPage(createQuery(_ejbql, _params), _startIndex, _height), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height, boolean _lockForUpdate) {
        return list(setPage(createQuery(_ejbql, _paramsMap), _startIndex, _height), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, boolean _lockForUpdate) {
        // With an empty field list, every record of the entity is read for update and each one is
        // marked.
        return list(createFindQuery(_classT, _listFieldKeyValue, null), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, boolean _lockForUpdate) {
        return list(createFindQuery(_classT, getFieldKeyValues(_key, _value), null), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, int _startIndex, int _height, boolean _lockForUpdate) {
        return list(setPage(createFindQuery(_classT, _listFieldKeyValue, null), _startIndex, _height), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, int _startIndex, int _height, boolean _lockForUpdate) {
        return list(setPage(createFindQuery(_classT, getFieldKeyValues(_key, _value), null), _startIndex, _height), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, List<FieldOrderBy> _listOrderBy, boolean _lockForUpdate) {
        return list(createFindQuery(_classT, _listFieldKeyValue, _listOrderBy), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, List<FieldOrderBy> _listOrderBy, boolean _lockForUpdate) {
        return list(createFindQuery(_classT, getFieldKeyValues(_key, _value), _listOrderBy), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, List<FieldOrderBy> _listOrderBy, int _startIndex, int _height, boolean _lockForUpdate) {
        return list(setPage(createFindQuery(_classT, _listFieldKeyValue, _listOrderBy), _startIndex, _height), _lockForUpdate);
    }

    @Override
    public <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, List<FieldOrderBy> _listOrderBy, int _startIndex, int _height, boolean _lockForUpdate) {
        // Both keyed forms end in the same createFindQuery, so a single key behaves exactly like a
        // one-element field list.
        return list(setPage(createFindQuery(_classT, getFieldKeyValues(_key, _value), _listOrderBy), _startIndex, _height), _lockForUpdate);
    }

    /**
     * Fetched fresh on every call, so queries run on whichever stateless session is current when
     * the call is made.
     */
    private StatelessSession getSession() {
        return DravedorRecord.getStatelessSession();
    }

    private Query createQuery(String hql, Object params) {
        // Parameters are bound here, before callers add paging, a transformer or a lock.
        return setParameters(getSession().createQuery(hql), params);
    }

    private Query createSQLQuery(String sql, Object params) {
        // createSQLQuery returns a SQLQuery, which is a Query subtype in this Hibernate API, so
        // the same binding and paging helpers serve native SQL.
        return setParameters(getSession().createSQLQuery(sql), params);
    }

    /**
     * params为Object[]时按位置（?，从0起）设置，为Map时按名称（:name）设置，集合或数组值作为参数列表（in (:name)）
     */
    private static Query setParameters(Query query, Object params) {
        // null, or any type other than these two, binds nothing; the parameterless overloads rely
        // on this by passing null.
        if (params instanceof Object[]) {
            Object[] values = (Object[]) params;
            // Array order fixes position: with {"A", 5}, "A" binds the first ? and 5 the second.
            // An element that is itself an array or collection is bound as one value and is not
            // expanded.
            for (int i = 0; i < values.length; i++) {
                query.setParameter(i, values[i]);
            }
        } else if (params instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) params).entrySet()) {
                Object value = entry.getValue();
                // Checked before the plain case, so a list of two codes supplied for in (:codes)
                // expands to two bound values.
                if (value instanceof Collection) {
                    query.setParameterList(entry.getKey(), (Collection<?>) value);
                } else if (value instanceof Object[]) {
                    query.setParameterList(entry.getKey(), (Object[]) value);
                } else {
                    // A null map value is bound here as a single null, not as a list.
                    query.setParameter(entry.getKey(), value);
                }
            }
        }
        return query;
    }

    private static Query setPage(Query query, int startIndex, int height) {
        // Both values pass to Hibernate as given: startIndex is zero-based and height is a row
        // count, so 0 and 50 give the first 50 rows.
        return query.setFirstResult(startIndex).setMaxResults(height);
    }

    private <E> List<E> list(Query query, boolean lockForUpdate) {
        if (lockForUpdate) {
            // Set before list runs, because the lock becomes part of the SQL that Hibernate
            // issues.
            query.setLockOptions(new LockOptions(LockMode.UPGRADE));
        }
        List<E> list = query.list();
        // Marking happens only after the query succeeds; if list throws, nothing is marked.
        if (lockForUpdate) {
            for (E row : list) {
                // A row may be a record, an Object[] mixing records and scalars, or a bare scalar;
                // markForUpdate handles each case.
                markForUpdate(row);
            }
        }
        return list;
    }

    private Object uniqueResult(Query query, boolean lockForUpdate) {
        if (lockForUpdate) {
            query.setLockOptions(new LockOptions(LockMode.UPGRADE));
        }
        // A NonUniqueResultException for several rows escapes here, before any marking.
        Object result = query.uniqueResult();
        if (lockForUpdate) {
            // A null result reaches markForUpdate, which ignores it.
            markForUpdate(result);
        }
        return result;
    }

    private Object firstResult(Query query, boolean lockForUpdate) {
        // setMaxResults(1) makes the database return at most one row, so any lock and marking
        // cover that row only.
        List<Object> list = list(query.setMaxResults(1), lockForUpdate);
        // An empty result gives null rather than an exception.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 将查询结果中的记录（单个记录，或一行中的各个记录）标记为在当前事务层次以更新模式读取
     */
    private static void markForUpdate(Object result) {
        // The record goes to the DravedorSession current at call time. Scalars such as counts or
        // names match neither branch and are ignored.
        if (result instanceof DravedorRecord) {
            DravedorRecord.getDravedorSession().markRecordForUpdate((DravedorRecord) result);
        } else if (result instanceof Object[]) {
            // Recursion also descends into nested arrays: a row {order, line, 3} marks order and
            // line and skips 3.
            for (Object item : (Object[]) result) {
                markForUpdate(item);
            }
        }
    }

    /**
     * 计数的HQL：取第一个from起的部分，去掉最后的order by，如"select t from T t where x=1 order by a"为"SELECT COUNT(*) from T t where x=1"
     */
    private static String getCountHql(String hql) {
        // (?i) with word boundaries matches FROM in any letter case, but not inside a name such as
        // fromDate, so a select list containing t.fromDate does not shift the cut.
        Matcher fromMatcher = Pattern.compile("(?i)\\bfrom\\b").matcher(hql);
        // The select clause before the first from is dropped. When the HQL contains no from, start
        // is -1 and substring throws StringIndexOutOfBoundsException.
        String countHql = "SELECT COUNT(*) " + hql.substring(fromMatcher.find() ? fromMatcher.start() : -1);
        // The surrounding spaces limit the match to the standalone phrase. An order by preceded by
        // a line break is not found and stays in the count query.
        if (countHql.toLowerCase().indexOf(" order by ") != -1) {
            // lastIndexOf cuts at the final order by, so an order by inside an earlier subquery is
            // kept.
            countHql = countHql.substring(0, countHql.toLowerCase().lastIndexOf(" order by "));
        }
        return countHql;
    }

    private static List<FieldKeyValue> getFieldKeyValues(String key, Object value) {
        // Returns a fresh list each time, so separate calls never share one.
        List<FieldKeyValue> listFieldKeyValue = new ArrayList<FieldKeyValue>();
        listFieldKeyValue.add(new FieldKeyValue(key, value));
        return listFieldKeyValue;
    }

    /**
     * 按字段值查找记录的HQL："from 实体 t where t.字段1=:key0 and t.字段2=:key1 order by t.字段 ASC"；
     * 字段为实体的属性名（组合字段如Dim.A），值作为参数；未给排序时按表的缺省排序（FieldOrderBy.calcListOrderBy）
     */
    private <T extends DravedorRecord> Query createFindQuery(Class<T> classT, List<FieldKeyValue> listFieldKeyValue, List<FieldOrderBy> listOrderBy) {
        // Starts from the mapped entity name with alias t, the same naming MappingUtils gives the
        // other lookups.
        StringBuilder hql = new StringBuilder("from ").append(MappingUtils.getMappingEntityName(classT)).append(" t");
        Object[] values = new Object[listFieldKeyValue.size()];
        for (int i = 0; i < listFieldKeyValue.size(); i++) {
            FieldKeyValue fieldKeyValue = listFieldKeyValue.get(i);
            // Conditions are joined with and and use positional placeholders: keys qty and status
            // give "from E t where t.qty=? and t.status=?". Each key is copied into the HQL text
            // unchanged, so it must be a valid property path of the entity.
            hql.append(i == 0 ? " where " : " and ").append("t.").append(fieldKeyValue.key).append("=?");
            // A null value is bound like any other value, so t.x=? with null matches no rows under
            // SQL comparison rules.
            values[i] = fieldKeyValue.value;
        }
        // Only null triggers the default sort; an empty list leaves the query unordered.
        if (listOrderBy == null) {
            listOrderBy = FieldOrderBy.calcListOrderBy(classT);
        }
        // Rechecked so that a null from calcListOrderBy leaves the query without an order by.
        if (listOrderBy != null) {
            for (int i = 0; i < listOrderBy.size(); i++) {
                FieldOrderBy fieldOrderBy = listOrderBy.get(i);
                // Each entry appends t.field and then the enum constant's name unchanged: fields a
                // and b, both ASC, give " order by t.a ASC, t.b ASC".
                hql.append(i == 0 ? " order by " : ", ").append("t.").append(fieldOrderBy.fieldName).append(" ").append(fieldOrderBy.orderBy.name());
            }
        }
        // values is passed as an Object[], so setParameters binds it positionally, in step with
        // the placeholders.
        return createQuery(hql.toString(), values);
    }
}
