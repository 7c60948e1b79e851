/*
 * Event type that DravedorRecordEventListener routes to onAfterDelete, wrapping the given record.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * @desc 记录删除后
 */
public class DravedorRecordAfterDeleteEvent extends DravedorRecordEvent
{

    public DravedorRecordAfterDeleteEvent(DravedorRecord source) {
        super(source);
    }

}
