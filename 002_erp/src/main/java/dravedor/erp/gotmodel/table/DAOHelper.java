/*
 * A static facade for the DAO that belongs to the current data area. Each public method calls
 * getDao() once and hands its arguments unchanged to the DAO method with the same name and
 * parameters, then returns that method's result. The DAO is looked up on every call and held in no
 * field, so the instance used is whatever DataAreaObjectContainer reports as current when that
 * call runs. Overloads vary along the same axes throughout: positional Object[] parameters or a
 * named Map, an optional _startIndex/_height page window, and an optional trailing _lockForUpdate
 * flag.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.List;
import java.util.Map;

/**
 * DAO助手
 */
public final class DAOHelper {

    /**
     * Passes the DAO's value through as is; the helper applies no default or cap of its own.
     */
    public static int getMaxListSize() {
	return getDao().getMaxListSize();
    }

    /**
     * This is the only list query here that takes no record class and yields a plain List<Object>,
     * so callers must know the element type from the query text.
     */
    @Deprecated
    public static List<Object> getList(String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height) {
	return getDao().getList(_ejbql, _paramsMap, _startIndex, _height);
    }

    /**
     * The typed record queries bind T to the given class, so the returned list needs no cast. A
     * call passing a bare null as the third argument does not compile, because Java cannot choose
     * between the Object[] and Map overloads.
     */
    public static <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql) {
	return getDao().getRecordList(_classT, _ejbql);
    }

    public static <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Object[] _params) {
	return getDao().getRecordList(_classT, _ejbql, _params);
    }

    public static <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap) {
	return getDao().getRecordList(_classT, _ejbql, _paramsMap);
    }

    /**
     * In the paged forms _startIndex comes before _height. Swapping two int arguments still
     * compiles, so check the order at call sites.
     */
    public static <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, int _startIndex, int _height) {
	return getDao().getRecordList(_classT, _ejbql, _startIndex, _height);
    }

    public static <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Object[] _params, int _startIndex, int _height) {
	return getDao().getRecordList(_classT, _ejbql, _params, _startIndex, _height);
    }

    public static <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height) {
	return getDao().getRecordList(_classT, _ejbql, _paramsMap, _startIndex, _height);
    }

    /**
     * Rows come back as Object[], one element per selected item. The caller has to know each
     * position's type from the query.
     */
    public static List<Object[]> getRecordsList(String _ejbql) {
	return getDao().getRecordsList(_ejbql);
    }

    public static List<Object[]> getRecordsList(String _ejbql, Object[] _params) {
	return getDao().getRecordsList(_ejbql, _params);
    }

    public static List<Object[]> getRecordsList(String _ejbql, Map<String, Object> _paramsMap) {
	return getDao().getRecordsList(_ejbql, _paramsMap);
    }

    /**
     * The paged forms keep the same _startIndex then _height order used by the record queries.
     */
    public static List<Object[]> getRecordsList(String _ejbql, int _startIndex, int _height) {
	return getDao().getRecordsList(_ejbql, _startIndex, _height);
    }

    public static List<Object[]> getRecordsList(String _ejbql, Object[] _params, int _startIndex, int _height) {
	return getDao().getRecordsList(_ejbql, _params, _startIndex, _height);
    }

    public static List<Object[]> getRecordsList(String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height) {
	return getDao().getRecordsList(_ejbql, _paramsMap, _startIndex, _height);
    }

    /**
     * The raw List return type gives no element type. Assigning it to a parameterised list
     * produces an unchecked warning rather than a compile error.
     */
    public static List getPropertiesList(String _ejbql) {
	return getDao().getPropertiesList(_ejbql);
    }

    public static List getPropertiesList(String _ejbql, Object[] _params) {
	return getDao().getPropertiesList(_ejbql, _params);
    }

    public static List getPropertiesList(String _ejbql, Map<String, Object> _paramsMap) {
	return getDao().getPropertiesList(_ejbql, _paramsMap);
    }

    public static List getPropertiesList(String _ejbql, int _startIndex, int _height) {
	return getDao().getPropertiesList(_ejbql, _startIndex, _height);
    }

    public static List getPropertiesList(String _ejbql, Object[] _params, int _startIndex, int _height) {
	return getDao().getPropertiesList(_ejbql, _params, _startIndex, _height);
    }

    public static List getPropertiesList(String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height) {
	return getDao().getPropertiesList(_ejbql, _paramsMap, _startIndex, _height);
    }

    /**
     * Each row is returned as a Map keyed by String. This lets callers read columns by key instead
     * of by position as with getRecordsList.
     */
    public static List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql) {
	return getDao().getPropertiesListAliasMap(_ejbql);
    }

    public static List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, Object[] _params) {
	return getDao().getPropertiesListAliasMap(_ejbql, _params);
    }

    public static List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, Map<String, Object> _paramsMap) {
	return getDao().getPropertiesListAliasMap(_ejbql, _paramsMap);
    }

    public static List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, int _startIndex, int _height) {
	return getDao().getPropertiesListAliasMap(_ejbql, _startIndex, _height);
    }

    public static List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, Object[] _params, int _startIndex, int _height) {
	return getDao().getPropertiesListAliasMap(_ejbql, _params, _startIndex, _height);
    }

    public static List<Map<String, Object>> getPropertiesListAliasMap(String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height) {
	return getDao().getPropertiesListAliasMap(_ejbql, _paramsMap, _startIndex, _height);
    }

    /**
     * Count queries have no paging overloads, because a single int comes back regardless of any
     * window.
     */
    public static int getListCounts(String _ejbql) {
	return getDao().getListCounts(_ejbql);
    }

    public static int getListCounts(String _ejbql, Object[] _params) {
	return getDao().getListCounts(_ejbql, _params);
    }

    public static int getListCounts(String _ejbql, Map<String, Object> _paramsMap) {
	return getDao().getListCounts(_ejbql, _paramsMap);
    }

    /**
     * getUniqueResult returns an untyped Object. The caller casts it to whatever the query
     * selects.
     */
    public static Object getUniqueResult(String _ejbql) {
	return getDao().getUniqueResult(_ejbql);
    }

    public static Object getUniqueResult(String _ejbql, Object[] _params) {
	return getDao().getUniqueResult(_ejbql, _params);
    }

    public static Object getUniqueResult(String _ejbql, Map<String, Object> _paramsMap) {
	return getDao().getUniqueResult(_ejbql, _paramsMap);
    }

    /**
     * The typed getUniqueRecord forms return T directly. They are the counterparts of the
     * deprecated String-only forms further down.
     */
    public static <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql) {
	return getDao().getUniqueRecord(_classT, _ejbql);
    }

    public static <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, Object[] _params) {
	return getDao().getUniqueRecord(_classT, _ejbql, _params);
    }

    public static <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap) {
	return getDao().getUniqueRecord(_classT, _ejbql, _paramsMap);
    }

    /**
     * These forms add _lockForUpdate as the last argument and forward it unchanged. The
     * three-argument forms without it are separate overloads, not defaults applied here.
     */
    public static <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, boolean _lockForUpdate) {
	return getDao().getUniqueRecord(_classT, _ejbql, _lockForUpdate);
    }

    public static <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, Object[] _params, boolean _lockForUpdate) {
	return getDao().getUniqueRecord(_classT, _ejbql, _params, _lockForUpdate);
    }

    public static <T extends DravedorRecord> T getUniqueRecord(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap, boolean _lockForUpdate) {
	return getDao().getUniqueRecord(_classT, _ejbql, _paramsMap, _lockForUpdate);
    }

    /**
     * These untyped variants return the base DravedorRecord, so callers must cast the result. Each
     * has a typed overload above that takes Class<T> with the same remaining parameters.
     */
    @Deprecated
    public static DravedorRecord getUniqueRecord(String _ejbql) {
	return getDao().getUniqueRecord(_ejbql);
    }

    @Deprecated
    public static DravedorRecord getUniqueRecord(String _ejbql, Object[] _params) {
	return getDao().getUniqueRecord(_ejbql, _params);
    }

    @Deprecated
    public static DravedorRecord getUniqueRecord(String _ejbql, Map<String, Object> _paramsMap) {
	return getDao().getUniqueRecord(_ejbql, _paramsMap);
    }

    /**
     * The deprecated boolean form delegates like the rest. It differs from the typed form only in
     * the missing Class<T> argument.
     */
    @Deprecated
    public static DravedorRecord getUniqueRecord(String _ejbql, boolean _lockForUpdate) {
	return getDao().getUniqueRecord(_ejbql, _lockForUpdate);
    }

    @Deprecated
    public static DravedorRecord getUniqueRecord(String _ejbql, Object[] _params, boolean _lockForUpdate) {
	return getDao().getUniqueRecord(_ejbql, _params, _lockForUpdate);
    }

    @Deprecated
    public static DravedorRecord getUniqueRecord(String _ejbql, Map<String, Object> _paramsMap, boolean _lockForUpdate) {
	return getDao().getUniqueRecord(_ejbql, _paramsMap, _lockForUpdate);
    }

    /**
     * _recId is a boxed Long, so a null id compiles and is handed to the DAO untouched.
     */
    public static <T extends DravedorRecord> T findByRecId(Class<T> _classT, Long _recId) {
	return getDao().findByRecId(_classT, _recId);
    }

    public static <T extends DravedorRecord> T findByRecId(Class<T> _classT, Long _recId, boolean _lockForUpdate) {
	return getDao().findByRecId(_classT, _recId, _lockForUpdate);
    }

    /**
     * This form picks the table by a String name instead of a class and returns the base
     * DravedorRecord, so the result must be cast.
     */
    @Deprecated
    public static DravedorRecord findByRecId(String _tableName, Long _recId) {
	return getDao().findByRecId(_tableName, _recId);
    }

    /**
     * getFirstResult mirrors the three getUniqueResult parameter shapes and also returns an
     * untyped Object.
     */
    public static Object getFirstResult(String _ejbql) {
	return getDao().getFirstResult(_ejbql);
    }

    public static Object getFirstResult(String _ejbql, Object[] _params) {
	return getDao().getFirstResult(_ejbql, _params);
    }

    public static Object getFirstResult(String _ejbql, Map<String, Object> _paramsMap) {
	return getDao().getFirstResult(_ejbql, _paramsMap);
    }

    /**
     * Only parameterised forms exist for executeUpdate. A statement without parameters still needs
     * one of them, for example new Object[0], because a bare null literal is ambiguous between
     * Object[] and Map.
     */
    public static int executeUpdate(String _jpql, Object[] _params) {
	return getDao().executeUpdate(_jpql, _params);
    }

    public static int executeUpdate(String _jpql, Map<String, Object> _paramsMap) {
	return getDao().executeUpdate(_jpql, _paramsMap);
    }

    /**
     * The whole list is passed to the DAO in one call and nothing is returned, so any per-record
     * outcome is not visible here.
     */
    public static <T extends DravedorRecord> void batchInsertRecords(List<T> _entities) {
	getDao().batchInsertRecords(_entities);
    }

    /**
     * The key/value form matches records on a single field name and value. The value is typed
     * Object, so any value type compiles.
     */
    public static <T extends DravedorRecord> T findRecord(Class<T> _classT, String _key, Object _value) {
	return getDao().findRecord(_classT, _key, _value);
    }

    public static <T extends DravedorRecord> T findRecord(Class<T> _classT, String _key, Object _value, boolean _lockForUpdate) {
	return getDao().findRecord(_classT, _key, _value, _lockForUpdate);
    }

    /**
     * The FieldKeyValue list form allows several field conditions. With the same class, key/value
     * form and lock flag, it parallels the single-field form above.
     */
    public static <T extends DravedorRecord> T findRecord(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue) {
	return getDao().findRecord(_classT, _listFieldKeyValue);
    }

    public static <T extends DravedorRecord> T findRecord(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, boolean _lockForUpdate) {
	return getDao().findRecord(_classT, _listFieldKeyValue, _lockForUpdate);
    }

    /**
     * findList mirrors findRecord's condition styles but returns all matches as a typed list.
     */
    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue) {
	return getDao().findList(_classT, _listFieldKeyValue);
    }

    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value) {
	return getDao().findList(_classT, _key, _value);
    }

    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, int _startIndex, int _height) {
	return getDao().findList(_classT, _listFieldKeyValue, _startIndex, _height);
    }

    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, int _startIndex, int _height) {
	return getDao().findList(_classT, _key, _value, _startIndex, _height);
    }

    /**
     * Ordering is passed as a List<FieldOrderBy>. It sits between the conditions and any page
     * window or lock flag.
     */
    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, List<FieldOrderBy> _listOrderBy) {
	return getDao().findList(_classT, _listFieldKeyValue, _listOrderBy);
    }

    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, List<FieldOrderBy> _listOrderBy) {
	return getDao().findList(_classT, _key, _value, _listOrderBy);
    }

    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, List<FieldOrderBy> _listOrderBy, int _startIndex, int _height) {
	return getDao().findList(_classT, _listFieldKeyValue, _listOrderBy, _startIndex, _height);
    }

    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, List<FieldOrderBy> _listOrderBy, int _startIndex, int _height) {
	return getDao().findList(_classT, _key, _value, _listOrderBy, _startIndex, _height);
    }

    /**
     * The sql* family takes _sqlString instead of the _ejbql/_jpql text used above. The same Map
     * and Object[] parameter styles apply.
     */
    public static Object sqlQueryToUniqueResult(String _sqlString) {
	return getDao().sqlQueryToUniqueResult(_sqlString);
    }

    public static Object sqlQueryToUniqueResult(String _sqlString, Map<String, Object> _paramsMap) {
	return getDao().sqlQueryToUniqueResult(_sqlString, _paramsMap);
    }

    public static Object sqlQueryToUniqueResult(String _sqlString, Object[] _params) {
	return getDao().sqlQueryToUniqueResult(_sqlString, _params);
    }

    /**
     * sqlQueryToList returns List<Object>. Unlike the _ejbql queries, there is no typed-record
     * variant.
     */
    public static List<Object> sqlQueryToList(String _sqlString) {
	return getDao().sqlQueryToList(_sqlString);
    }

    public static List<Object> sqlQueryToList(String _sqlString, Map<String, Object> _paramsMap) {
	return getDao().sqlQueryToList(_sqlString, _paramsMap);
    }

    public static List<Object> sqlQueryToList(String _sqlString, Object[] _params) {
	return getDao().sqlQueryToList(_sqlString, _params);
    }

    /**
     * Paging is offered only together with a parameter array or map. No paged form takes the bare
     * SQL string alone.
     */
    public static List<Object> sqlQueryToList(String _sqlString, Object[] _params, int _startIndex, int _height) {
	return getDao().sqlQueryToList(_sqlString, _params, _startIndex, _height);
    }

    public static List<Object> sqlQueryToList(String _sqlString, Map<String, Object> _paramsMap, int _startIndex, int _height) {
	return getDao().sqlQueryToList(_sqlString, _paramsMap, _startIndex, _height);
    }

    /**
     * The SQL alias-map forms match the getPropertiesListAliasMap shapes, except there is no paged
     * form without parameters.
     */
    public static List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString) {
	return getDao().sqlQueryToListAliasMap(_sqlString);
    }

    public static List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString, Object[] _params) {
	return getDao().sqlQueryToListAliasMap(_sqlString, _params);
    }

    public static List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString, Map<String, Object> _paramsMap) {
	return getDao().sqlQueryToListAliasMap(_sqlString, _paramsMap);
    }

    public static List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString, Object[] _params, int _startIndex, int _height) {
	return getDao().sqlQueryToListAliasMap(_sqlString, _params, _startIndex, _height);
    }

    public static List<Map<String, Object>> sqlQueryToListAliasMap(String _sqlString, Map<String, Object> _paramsMap, int _startIndex, int _height) {
	return getDao().sqlQueryToListAliasMap(_sqlString, _paramsMap, _startIndex, _height);
    }

    /**
     * Unlike executeUpdate, sqlExecuteUpdate also has a form with no parameter argument.
     */
    public static int sqlExecuteUpdate(String _sqlString) {
	return getDao().sqlExecuteUpdate(_sqlString);
    }

    public static int sqlExecuteUpdate(String _sqlString, Map<String, Object> _paramsMap) {
	return getDao().sqlExecuteUpdate(_sqlString, _paramsMap);
    }

    public static int sqlExecuteUpdate(String _sqlString, Object[] _params) {
	return getDao().sqlExecuteUpdate(_sqlString, _params);
    }

    /**
     * These lock-flag forms of getRecordList repeat every earlier getRecordList shape with
     * _lockForUpdate appended last. For example, (class, ejbql, startIndex, height, true) pairs
     * with the four-argument form above.
     */
    public static <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, boolean _lockForUpdate) {
	return getDao().getRecordList(_classT, _ejbql, _lockForUpdate);
    }

    public static <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Object[] _params, boolean _lockForUpdate) {
	return getDao().getRecordList(_classT, _ejbql, _params, _lockForUpdate);
    }

    public static <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap, boolean _lockForUpdate) {
	return getDao().getRecordList(_classT, _ejbql, _paramsMap, _lockForUpdate);
    }

    public static <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, int _startIndex, int _height, boolean _lockForUpdate) {
	return getDao().getRecordList(_classT, _ejbql, _startIndex, _height, _lockForUpdate);
    }

    public static <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Object[] _params, int _startIndex, int _height, boolean _lockForUpdate) {
	return getDao().getRecordList(_classT, _ejbql, _params, _startIndex, _height, _lockForUpdate);
    }

    /**
     * The argument order is map, then _startIndex, _height and finally the lock flag, and the DAO
     * call receives it in that order.
     */
    public static <T extends DravedorRecord> List<T> getRecordList(Class<T> _classT, String _ejbql, Map<String, Object> _paramsMap, int _startIndex, int _height,
	    boolean _lockForUpdate) {
	return getDao().getRecordList(_classT, _ejbql, _paramsMap, _startIndex, _height, _lockForUpdate);
    }

    /**
     * The lock-flag findList forms repeat each earlier findList shape with _lockForUpdate
     * appended. Conditions, ordering and paging keep their positions.
     */
    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, boolean _lockForUpdate) {
	return getDao().findList(_classT, _listFieldKeyValue, _lockForUpdate);
    }

    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, boolean _lockForUpdate) {
	return getDao().findList(_classT, _key, _value, _lockForUpdate);
    }

    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, int _startIndex, int _height, boolean _lockForUpdate) {
	return getDao().findList(_classT, _listFieldKeyValue, _startIndex, _height, _lockForUpdate);
    }

    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, int _startIndex, int _height, boolean _lockForUpdate) {
	return getDao().findList(_classT, _key, _value, _startIndex, _height, _lockForUpdate);
    }

    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, List<FieldOrderBy> _listOrderBy, boolean _lockForUpdate) {
	return getDao().findList(_classT, _listFieldKeyValue, _listOrderBy, _lockForUpdate);
    }

    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, List<FieldOrderBy> _listOrderBy, boolean _lockForUpdate) {
	return getDao().findList(_classT, _key, _value, _listOrderBy, _lockForUpdate);
    }

    /**
     * This is the longest overload: conditions, ordering, a page window and the lock flag, all
     * forwarded in that order.
     */
    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, List<FieldKeyValue> _listFieldKeyValue, List<FieldOrderBy> _listOrderBy, int _startIndex, int _height,
	    boolean _lockForUpdate) {
	return getDao().findList(_classT, _listFieldKeyValue, _listOrderBy, _startIndex, _height, _lockForUpdate);
    }

    /**
     * This is the single key/value counterpart of the previous overload, with the same trailing
     * ordering, paging and lock arguments.
     */
    public static <T extends DravedorRecord> List<T> findList(Class<T> _classT, String _key, Object _value, List<FieldOrderBy> _listOrderBy, int _startIndex, int _height,
	    boolean _lockForUpdate) {
	return getDao().findList(_classT, _key, _value, _listOrderBy, _startIndex, _height, _lockForUpdate);
    }

    /**
     * Every public method goes through this lookup, so a missing DAO surfaces as an ERPException
     * from whichever helper method was called. In that case the query text and parameters never
     * reach a DAO.
     */
    private static DAO getDao() {
	// The container is asked for the DAO of the current data area each time, and no result is kept
	// for later calls.
	DAO dao = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class);
	// A null from the container is turned into an ERPException of type WARN, instead of a
	// NullPointerException at the delegated call.
	if (dao == null)
	    throw new ERPException(ERPExceptionType.WARN, "获取DAO失败");
	return dao;
    }

}
