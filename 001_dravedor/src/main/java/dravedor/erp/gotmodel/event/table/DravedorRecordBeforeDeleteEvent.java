/*
 * Event type that DravedorRecordEventListener routes to onBeforeDelete, wrapping the given record.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * @desc 记录删除前
 */
public class DravedorRecordBeforeDeleteEvent extends DravedorRecordEvent
{

    public DravedorRecordBeforeDeleteEvent(DravedorRecord source) {
        super(source);
    }

}
