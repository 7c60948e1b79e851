/*
 * Event type that DravedorRecordEventListener routes to onAfterUpdate, wrapping the given record.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * @desc 记录更新后
 */
public class DravedorRecordAfterUpdateEvent extends DravedorRecordEvent
{

    public DravedorRecordAfterUpdateEvent(DravedorRecord source) {
        super(source);
    }

}
