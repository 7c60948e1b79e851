/*
 * Event type that DravedorRecordEventListener routes to onBeforeInit, wrapping the given record.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * @desc 记录初始化前
 */
public class DravedorRecordBeforeInitEvent extends DravedorRecordEvent
{
    public DravedorRecordBeforeInitEvent(DravedorRecord source)
    {
        super(source);
    }
}
