/*
 * Event carrying a caller-supplied CommandResult for client-driven control of a data source;
 * FormDataSourceEventListener receives it but calls no hook for it.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * @Description: 客户端主动控制相关事件
 * @classname ClientActiveRecordEvent
 */
public class ClientActiveRecordEvent extends FormDataSourceEvent {
    /**
     * Stored by reference, so handlers and the caller share one result object.
     */
    private CommandResult result;

    public ClientActiveRecordEvent(String formId, String formDataSourceId, CommandArg arg, CommandResult result) {
        super(formId, formDataSourceId, arg);
        this.result = result;
    }

    public CommandResult getCommandResult() {
        return result;
    }
}
