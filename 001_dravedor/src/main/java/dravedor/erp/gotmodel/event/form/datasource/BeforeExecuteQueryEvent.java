/*
 * Event carrying the QueryTable of a data source before its query runs;
 * FormDataSourceEventListener passes it to onBeforeExecuteQuery.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.query.QueryTable;

/**
 * @Description: 执行查询前事件
 * @classname BeforeExecuteQueryEvent
 */
public class BeforeExecuteQueryEvent extends FormDataSourceEvent {
    /**
     * Kept by reference, so a handler works on the same QueryTable object that the raising code
     * holds.
     */
    private QueryTable queryTable;

    public BeforeExecuteQueryEvent(String formId, String formDataSourceId, CommandArg arg, QueryTable queryTable) {
        super(formId, formDataSourceId, arg);
        this.queryTable = queryTable;
    }

    public QueryTable getQueryTable() {
        return queryTable;
    }
}
