/*
 * Event type that DravedorRecordEventListener routes to onAfterInit, wrapping the given record.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * @desc 记录初始化后
 */
public class DravedorRecordAfterInitEvent extends DravedorRecordEvent
{
    public DravedorRecordAfterInitEvent(DravedorRecord source)
    {
        super(source);
    }
}
