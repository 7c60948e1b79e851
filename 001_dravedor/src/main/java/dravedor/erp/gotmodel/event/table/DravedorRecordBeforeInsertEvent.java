/*
 * Event type that DravedorRecordEventListener routes to onBeforeInsert, wrapping the given record.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * @desc 记录插入前
 */
public class DravedorRecordBeforeInsertEvent extends DravedorRecordEvent
{
    public DravedorRecordBeforeInsertEvent(DravedorRecord source) {
        super(source);
    }

}
