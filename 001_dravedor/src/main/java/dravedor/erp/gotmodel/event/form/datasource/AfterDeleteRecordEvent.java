/*
 * Event carrying the record just deleted and the CommandResult of that deletion;
 * FormDataSourceEventListener passes it to onAfterDeleteRecord.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * @Description: 删除记录后事件
 * @classname AfterDeleteRecordEvent
 */
public class AfterDeleteRecordEvent extends FormDataSourceEvent {
    private DravedorRecord record;
    /**
     * Stored by reference as passed in, so handlers and the code that raised the event share one
     * result object; it is null if the caller passed null.
     */
    private CommandResult result;

    public AfterDeleteRecordEvent(String formId, String formDataSourceId, CommandArg arg, DravedorRecord record, CommandResult result) {
        super(formId, formDataSourceId, arg);
        this.record = record;
        this.result = result;
    }

    public DravedorRecord getRecord() {
        return record;
    }

    public CommandResult getResult() {
        return result;
    }
}
