/*
 * Deprecated data-source event that carries no record and takes no result from its caller; the
 * listener base class receives it but calls no hook for it.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * @Description: 参数主动控制事件
 * @classname ActiveRecordEvent
 */
@Deprecated
public class ActiveRecordEvent extends FormDataSourceEvent {
    /**
     * Created with each event and never replaced, so it is never null.
     */
    private CommandResult commandResult = new CommandResult();

    public ActiveRecordEvent(String formId, String formDataSourceId, CommandArg arg) {
        super(formId, formDataSourceId, arg);
    }

    public CommandResult getCommandResult() {
        return commandResult;
    }
}
