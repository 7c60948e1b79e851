/*
 * Common base for the record lifecycle events: it holds the non-null record and derives the table
 * id that listeners filter on.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.Objects;

public abstract class DravedorRecordEvent extends ApplicationEvent
{
    private final DravedorRecord record;

    /**
     * Package-private, so only the lifecycle subclasses in this package can be constructed; a null
     * record is rejected with an exception.
     */
    DravedorRecordEvent(DravedorRecord source)
    {
        super(source);

        Objects.requireNonNull(source, "DravedorRecord\u8bb0\u5f55\u4e0d\u5141\u8bb8\u4e3a\u7a7a");

        this.record = source;
    }

    public DravedorRecord getDravedorRecord()
    {
        return this.record;
    }

    /**
     * The id comes from the record's runtime class, not from its data, so every record of one
     * class reports the same table id.
     */
    public String getTableId()
    {
        return GOTHelper.getEntityId(this.record.getClass());
    }
}
