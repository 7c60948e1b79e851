/*
 * Event carrying the record that is about to be saved; FormDataSourceEventListener passes it to
 * onBeforeSaveRecord.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * @Description: 保存记录前事件
 * @classname BeforeSaveRecordEvent
 */
public class BeforeSaveRecordEvent extends FormDataSourceEvent {
    /**
     * The same instance the caller passed, with no copy, so a handler works on the very record
     * that will be saved.
     */
    private DravedorRecord record;

    public BeforeSaveRecordEvent(String formId, String formDataSourceId, CommandArg arg, DravedorRecord record) {
        super(formId, formDataSourceId, arg);
        this.record = record;
    }

    public DravedorRecord getRecord() {
        return record;
    }
}
