/*
 * Holds what a remote form command sends for one data-source group: the current row, the selected
 * rows and all rows, each as a map keyed by group alias. The getters turn those raw maps into
 * typed records or into normalized field maps. Record getters resolve the table class lazily from
 * mainSourceTableName. They then either cast the row map into a new record, or, for update, reload
 * the stored record by its "recId" and overlay the sent values. The "Orig" getters return stored
 * records only. Selection getters fall back to the current row unless hasColumnAsSysSelectRecords
 * is set.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandArgGroupInfo {
    public String formId;
    public String groupAlias;
    /**
     * Cache filled by getMainSourceTableClass; read this only through that method, since the field
     * stays null until the first lookup succeeds.
     */
    private Class mainSourceTableClass;
    public String mainSourceTableName;
    public String currentDataField;
    /**
     * Expected to be a map from group alias to the row's field map; the row map must carry a
     * "recId" entry for the update and "Orig" paths.
     */
    public Object currentRecord;
    /**
     * Each element is handled like currentRecord: a map whose groupAlias entry is the row map;
     * null or non-map elements are skipped.
     */
    public List<?> selectedRecords;
    public List<?> allRecords;
    public QueryTable currentQuery;
    public QueryTable formQuery;
    /**
     * When true, the selection getters never fall back to the current row, so an empty selection
     * stays empty.
     */
    public boolean hasColumnAsSysSelectRecords;

    /**
     * With forUpdate false the row map is cast into a fresh record of the main table class. With
     * forUpdate true the stored record is loaded by the row's recId, and the sent values are cast
     * onto it, so fields absent from the row keep their stored values. If no stored record is
     * found, it falls back to the plain cast.
     */
    public DravedorRecord getCurrentRecord(boolean forUpdate) {
        if(currentRecord == null)
            return null;
        Map<String, Object> tmp = (Map<String, Object>)currentRecord;
        if(tmp == null)
            return null;
        Object obj = tmp.get(groupAlias);
        if(obj == null)
            return null;
        if(!forUpdate)
            return DravedorRecordHelper.castRecord((Map)obj, getMainSourceTableClass());
        Map<String, Object> mapRecord = (Map<String, Object> )obj;
        // The recId is parsed from its string form, so an Integer 42 or the text "42" both become
        // 42L; a missing entry fails on toString and non-numeric text throws
        // NumberFormatException.
        long recId = Long.parseLong(mapRecord.get("recId").toString());
        DravedorRecord origRecord = DAOHelper.findByRecId(getMainSourceTableClass(), recId, true);
        if(origRecord == null)
            return DravedorRecordHelper.castRecord((Map)obj, getMainSourceTableClass());
        origRecord.cast((Map)obj);
        return origRecord;
    }

    /**
     * Same lookup as getCurrentRecord, but returns a normalized copy from convertMap with
     * upper-first keys and typed values instead of a record.
     */
    public Map<String, Object> getCurrentMap() {
        if(currentRecord == null)
            return null;
        Map<String, Object> tmp = (Map<String, Object>)currentRecord;
        if(tmp == null)
            return null;
        Object obj = tmp.get(groupAlias);
        if(obj == null)
            return null;
        return convertMap(obj);
    }

    /**
     * Ignores the sent field values entirely and returns only what DAOHelper finds for the row's
     * recId, or null when nothing is found; forUpdate is passed straight through.
     */
    public DravedorRecord getCurrentRecordOrig(boolean forUpdate) {
        if(currentRecord == null)
            return null;
        Map<String, Object> tmp = (Map<String, Object>)currentRecord;
        if(tmp == null)
            return null;
        Object obj = tmp.get(groupAlias);
        if(obj == null)
            return null;
        Map<String, Object> mapRecord = (Map<String, Object> )obj;
        long recId = Long.parseLong(mapRecord.get("recId").toString());
        return DAOHelper.findByRecId(getMainSourceTableClass(), recId, forUpdate);
    }

    /**
     * Fallback used when the explicit selection is missing or yields nothing: a list of zero or
     * one element built from the current row.
     */
    private List<? extends DravedorRecord> getSelectedRecordsByCurrentRecord(boolean forUpdate) {
        if(this.hasColumnAsSysSelectRecords)
            return new ArrayList<>();
        DravedorRecord record = getCurrentRecord(forUpdate);
        if(record == null)
            return new ArrayList<>();
        ArrayList<DravedorRecord> list = new ArrayList<>();
        list.add(record);
        return list;
    }

    private List<Map<String, Object>> getSelectedMapsByCurrentRecord() {
        if(this.hasColumnAsSysSelectRecords)
            return new ArrayList<>();
        Map<String, Object> record = getCurrentMap();
        if(record == null)
            return new ArrayList<>();
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        list.add(record);
        return list;
    }

    private List<? extends DravedorRecord> getSelectedRecordsOrigByCurrentRecordOrig(boolean forUpdate) {
        if(this.hasColumnAsSysSelectRecords)
            return new ArrayList<>();
        DravedorRecord record = getCurrentRecordOrig(forUpdate);
        if(record == null)
            return new ArrayList<>();
        ArrayList<DravedorRecord> list = new ArrayList<>();
        list.add(record);
        return list;
    }

    /**
     * Builds records from the explicit selection in the same two ways as getCurrentRecord. For
     * example, selected rows with recIds 5 and 9 and forUpdate true give the two stored records
     * with the sent values overlaid. A null selection, an unresolved table class, an empty
     * selection, or a pass that collects nothing all fall back to the current row.
     */
    public List<? extends DravedorRecord> getSelectedRecords(boolean forUpdate) {
        if(this.selectedRecords == null)
            return getSelectedRecordsByCurrentRecord(forUpdate);
        Class<? extends DravedorRecord> tableClass = getMainSourceTableClass();
        if(tableClass == null)
            return getSelectedRecordsByCurrentRecord(forUpdate);
        int length = this.selectedRecords.size();
        if(length == 0)
            return getSelectedRecordsByCurrentRecord(forUpdate);
        ArrayList<DravedorRecord> list = new ArrayList<>();
        if(!forUpdate) {
            for (int i = 0; i < length; i++) {
                Object record = this.selectedRecords.get(i);
                if (record == null)
                    continue;
                Map<String, Object> tmp;
                // A non-map element makes this cast throw ClassCastException, which is caught so
                // that the row is skipped instead of aborting the whole selection.
                try {
                    tmp = (Map<String, Object>) record;
                }
                catch(Throwable e) {
                    tmp = null;
                }
                if(tmp == null)
                    continue;
                Object obj = tmp.get(groupAlias);
                list.add(DravedorRecordHelper.castRecord((Map)obj, tableClass));
            }
        }
        else {
            for (int i = 0; i < length; i++) {
                Object record = this.selectedRecords.get(i);
                if(record == null)
                    continue;
                Map<String, Object> tmp;
                try {
                    tmp = (Map<String, Object>) record;
                }
                catch(Throwable e) {
                    tmp = null;
                }
                if(tmp == null)
                    continue;
                Object obj = tmp.get(groupAlias);
                // Only the update branch skips rows without an entry for this group; the read
                // branch passes whatever the lookup returned to castRecord.
                if(obj == null)
                    continue;
                Map<String, Object> mapRecord = (Map<String, Object> )obj;
                long recId = Long.parseLong(mapRecord.get("recId").toString());
                DravedorRecord origRecord = DAOHelper.findByRecId(getMainSourceTableClass(), recId, true);
                if(origRecord == null)
                    list.add(DravedorRecordHelper.castRecord((Map)obj, getMainSourceTableClass()));
                else {
                    origRecord.cast((Map)obj);
                    list.add(origRecord);
                }
            }
        }
        // Every row was skipped, so the current row is used instead; a caller therefore gets at
        // least the current row whenever one exists and the flag is off.
        if(list.size() == 0)
            return getSelectedRecordsByCurrentRecord(forUpdate);
        return list;
    }

    /**
     * Returns normalized maps for the selection. Unlike the record getters, an unresolved table
     * class gives an empty list here rather than the current-row fallback.
     */
    public List<Map<String, Object>> getSelectedMaps() {
        if(this.selectedRecords == null)
            return getSelectedMapsByCurrentRecord();
        Class<? extends DravedorRecord> tableClass = getMainSourceTableClass();
        if(tableClass == null)
            return new ArrayList<>();
        int length = this.selectedRecords.size();
        if(length == 0)
            return getSelectedMapsByCurrentRecord();
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            Object record = this.selectedRecords.get(i);
            if(record == null)
                continue;
            Map<String, Object> tmp;
            try {
                tmp = (Map<String, Object>) record;
            }
            catch(Throwable e) {
                tmp = null;
            }
            if(tmp == null)
                continue;
            Object obj = tmp.get(groupAlias);
            list.add(convertMap(obj));
        }
        if(list.size() == 0)
            return getSelectedMapsByCurrentRecord();
        return list;
    }

    /**
     * Returns stored records for the selected recIds, with no sent values overlaid; a recId with
     * no stored record is dropped rather than replaced by a cast record.
     */
    public List<? extends DravedorRecord> getSelectedRecordsOrig(boolean forUpdate) {
        if(this.selectedRecords == null)
            return getSelectedRecordsOrigByCurrentRecordOrig(forUpdate);
        Class<? extends DravedorRecord> tableClass = getMainSourceTableClass();
        if(tableClass == null)
            return getSelectedRecordsOrigByCurrentRecordOrig(forUpdate);
        int length = this.selectedRecords.size();
        if(length == 0)
            return getSelectedRecordsOrigByCurrentRecordOrig(forUpdate);
        ArrayList<DravedorRecord> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            Object record = this.selectedRecords.get(i);
            if(record == null)
                continue;
            Map<String, Object> tmp;
            try {
                tmp = (Map<String, Object>) record;
            }
            catch(Throwable e) {
                tmp = null;
            }
            if(tmp == null)
                continue;
            Object obj = tmp.get(groupAlias);
            Map<String, Object> map = (Map<String, Object> )obj;
            long recId = Long.parseLong(map.get("recId").toString());
            DravedorRecord origRecord = DAOHelper.findByRecId(getMainSourceTableClass(), recId, forUpdate);
            if(origRecord != null)
                list.add(origRecord);
        }
        // This fallback also covers the case where no selected recId matched a stored record.
        if(list.size() == 0)
            return getSelectedRecordsOrigByCurrentRecordOrig(forUpdate);
        return list;
    }

    /**
     * Same conversion as getSelectedRecords but over allRecords, with no current-row fallback:
     * every missing or empty input yields a new empty list.
     */
    public List<? extends DravedorRecord> getAllRecords(boolean forUpdate) {
        if(this.allRecords == null)
            return new ArrayList<>();
        Class<? extends DravedorRecord> tableClass = getMainSourceTableClass();
        if(tableClass == null)
            return new ArrayList<>();
        int length = this.allRecords.size();
        if(length == 0)
            return new ArrayList<>();
        ArrayList<DravedorRecord> list = new ArrayList<>();
        if(!forUpdate) {
            for (int i = 0; i < length; i++) {
                Object record = this.allRecords.get(i);
                if (record == null)
                    continue;
                Map<String, Object> tmp;
                try {
                    tmp = (Map<String, Object>) record;
                }
                catch(Throwable e) {
                    tmp = null;
                }
                if(tmp == null)
                    continue;
                Object obj = tmp.get(groupAlias);
                list.add(DravedorRecordHelper.castRecord((Map)obj, tableClass));
            }
        }
        else {
            for (int i = 0; i < length; i++) {
                Object record = this.allRecords.get(i);
                if(record == null)
                    continue;
                Map<String, Object> tmp;
                try {
                    tmp = (Map<String, Object>) record;
                }
                catch(Throwable e) {
                    tmp = null;
                }
                if(tmp == null)
                    continue;
                Object obj = tmp.get(groupAlias);
                if(obj == null)
                    continue;
                Map<String, Object> mapRecord = (Map<String, Object> )obj;
                long recId = Long.parseLong(mapRecord.get("recId").toString());
                // Both branches use the same load-then-overlay logic as getCurrentRecord, so an
                // edit sent for a row is applied onto its stored state.
                DravedorRecord origRecord = DAOHelper.findByRecId(getMainSourceTableClass(), recId, true);
                if(origRecord == null)
                    list.add(DravedorRecordHelper.castRecord((Map)obj, tableClass));
                else {
                    origRecord.cast((Map)obj);
                    list.add(origRecord);
                }
            }
        }
        if(list.size() == 0)
            return new ArrayList<>();
        return list;
    }

    /**
     * Normalized maps for every row through convertMap; there is no current-row fallback, and the
     * table class is only checked, not used in the conversion.
     */
    public List<Map<String, Object>> getAllMaps() {
        if(this.allRecords == null)
            return new ArrayList<>();
        Class<? extends DravedorRecord> tableClass = getMainSourceTableClass();
        if(tableClass == null)
            return new ArrayList<>();
        int length = this.allRecords.size();
        if(length == 0)
            return new ArrayList<>();
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            Object record = this.allRecords.get(i);
            if (record == null)
                continue;
            Map<String, Object> tmp;
            try {
                tmp = (Map<String, Object>) record;
            }
            catch(Throwable e) {
                tmp = null;
            }
            if(tmp == null)
                continue;
            Object obj = tmp.get(groupAlias);
            list.add(convertMap(obj));
        }
        if(list.size() == 0)
            return new ArrayList<>();
        return list;
    }

    public QueryTable getCurrentQuery() {
        return this.currentQuery;
    }

    public QueryTable getFormQuery() {
        return this.formQuery;
    }

    /**
     * Resolves the class once through LayerClassLocator as a Table layer class named
     * mainSourceTableName. A null result is not cached, so the lookup runs again on the next call.
     */
    private Class<? extends DravedorRecord> getMainSourceTableClass() {
        if(this.mainSourceTableClass == null)
            this.mainSourceTableClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(
                    LayerClassType.Table, this.mainSourceTableName);
        return this.mainSourceTableClass;
    }

    /**
     * Copies a row map into a new map whose keys are upper-first field names. Each value is
     * coerced to the field type declared by the form's data source for this group. formId must
     * name a loaded form, and groupAlias one of its data sources.
     */
    private Map<String, Object> convertMap(Object obj) {
        DravedorForm form = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(this.formId);
        FormDataSource fds = form.formDataSource(this.groupAlias);
        Map<String, Object> map2 = (Map<String, Object>) obj;
        Map<String, Object> map = new HashMap<>();
        for(String key : map2.keySet()) {
            DravedorDataType dravedorDataType = fds.getFieldType(StringHelper.upperFirst(key));
            Object value = map2.get(key);
            // Null values become the empty string first, which the Long branch below turns into
            // 0L.
            if(value == null)
                value = "";
            // Booleans that are already typed and string fields are kept as they are
            boolean keepAsIs = (DravedorDataType.TypeBoolean.equals(dravedorDataType) && value.getClass().equals(Boolean.class))
                    || DravedorDataType.TypeString.equals(dravedorDataType);
            if(!keepAsIs) {
                // A Long field whose value is not already a Long is parsed from its text: "" gives
                // 0L, "12" or an Integer 12 gives 12L, and non-numeric text throws
                // NumberFormatException.
                if(DravedorDataType.TypeLong.equals(dravedorDataType) && !value.getClass().equals(Long.class)) {
                    if("".equals(value))
                        value = 0l;
                    else
                        value = Long.valueOf(value.toString());
                }
                else if(value.getClass().equals(String.class) && dravedorDataType != null)
                    value = DataTypeHelper.cast(fds.getFieldType(StringHelper.upperFirst(key)),
                            (String)map2.get(key), false, true);
            }
            // The output key is upper-first, for example "qty" becomes "Qty", matching the name
            // used for the type lookup.
            map.put(StringHelper.upperFirst(key), value);
        }
        return map;
    }
}
