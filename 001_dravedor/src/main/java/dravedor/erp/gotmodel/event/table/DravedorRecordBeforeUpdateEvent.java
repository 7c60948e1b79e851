/*
 * Event type that DravedorRecordEventListener routes to onBeforeUpdate, wrapping the given record.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * @desc 记录更新前
 */
public class DravedorRecordBeforeUpdateEvent extends DravedorRecordEvent
{
    public DravedorRecordBeforeUpdateEvent(DravedorRecord source) {
        super(source);
    }

}
