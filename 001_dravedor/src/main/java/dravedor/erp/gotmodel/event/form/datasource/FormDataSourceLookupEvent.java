/*
 * Event for a lookup on one field of a data source, carrying the field name, the current record
 * and the QueryTable to use. Its constructor takes arg last, unlike most sibling events, and
 * FormDataSourceEventListener calls no hook for it.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * @Description: 数据源Lookup事件
 * @classname FormDataSourceLookupEvent
 */
public class FormDataSourceLookupEvent extends FormDataSourceEvent {
    private String fieldName;
    private DravedorRecord record;
    /**
     * Kept by reference, so a handler works on the same QueryTable that the raising code holds.
     */
    private QueryTable queryTable;

    public FormDataSourceLookupEvent(String formId, String formDataSourceId, String fieldName, DravedorRecord record, QueryTable queryTable, CommandArg arg) {
        super(formId, formDataSourceId, arg);
        this.fieldName = fieldName;
        this.record = record;
        this.queryTable = queryTable;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DravedorRecord getRecord() {
        return record;
    }

    public QueryTable getQueryTable() {
        return queryTable;
    }
}
