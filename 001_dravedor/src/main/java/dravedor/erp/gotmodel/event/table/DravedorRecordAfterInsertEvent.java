/*
 * Event type that DravedorRecordEventListener routes to onAfterInsert, wrapping the given record.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * @desc 记录插入后
 */
public class DravedorRecordAfterInsertEvent extends DravedorRecordEvent
{

    public DravedorRecordAfterInsertEvent(DravedorRecord source) {
        super(source);
    }

}
