/*
 * Event raised when a field of a data-source record is modified, carrying the field name, the
 * record and a caller-supplied CommandResult; FormDataSourceEventListener passes it to
 * onModifiedField.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * @Description: 数据源字段修改事件
 * @classname ModifiedFieldEvent
 */
public class ModifiedFieldEvent extends FormDataSourceEvent {
    private String fieldName;
    private DravedorRecord record;
    private CommandResult result;

    /**
     * The argument order differs from the save and delete events: field name and record come
     * before arg, and result comes last.
     */
    public ModifiedFieldEvent(String formId, String formDataSourceId, String fieldName, DravedorRecord record, CommandArg arg, CommandResult result) {
        super(formId, formDataSourceId, arg);
        this.fieldName = fieldName;
        this.record = record;
        this.result = result;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DravedorRecord getRecord() {
        return record;
    }

    public CommandResult getCommandResult() {
        return result;
    }
}
