/*
 * Event carrying a record before it is initialised; FormDataSourceEventListener passes it to
 * onBeforeInitRecord.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * @Description: 初始化记录前事件
 * @classname BeforeInitRecordEvent
 */
public class BeforeInitRecordEvent extends FormDataSourceEvent {
    /**
     * The same instance the caller passed, with no copy, so a handler works on the record that
     * will be initialised.
     */
    private DravedorRecord record;

    public BeforeInitRecordEvent(String formId, String formDataSourceId, CommandArg arg, DravedorRecord record) {
        super(formId, formDataSourceId, arg);
        this.record = record;
    }

    public DravedorRecord getRecord() {
        return record;
    }
}
