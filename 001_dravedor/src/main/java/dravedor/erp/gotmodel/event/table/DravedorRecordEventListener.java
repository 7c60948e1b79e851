/*
 * Receives every record lifecycle event, optionally drops those whose table id differs from one
 * chosen table, and routes the rest to one empty hook per event type. Subclasses override only the
 * hooks they need; the dispatch method is final so the filter cannot be bypassed. The filtering
 * constructors resolve the table through GOTManager at construction time, so the table must
 * already be registered when the listener is built.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.Objects;

/**
 * @desc DravedorRecord类事件监听器
 */
public class DravedorRecordEventListener implements ApplicationListener<DravedorRecordEvent>
{
    /**
     * When false, tableId is null and no event is filtered out.
     */
    private final boolean tableFiltered;
    private final String tableId;

    /**
     * Unfiltered listener: hooks run for records of every table.
     */
    public DravedorRecordEventListener()
    {
        this.tableFiltered = false;
        this.tableId = null;
    }

    /**
     * Maps the class to an entity id, looks the table up and fails with an ERPException if none is
     * registered, so an invalid class is caught at construction rather than silently matching
     * nothing.
     */
    public DravedorRecordEventListener(Class<? extends DravedorRecord> tableClass)
    {
        Objects.requireNonNull(tableClass, "TableClass\u4e0d\u5141\u8bb8\u4e3a\u7a7a");

        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Table tableEntity = gotManager.getTable(GOTHelper.getEntityId(tableClass));
        if (tableEntity == null)
        {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("\u65e0\u6548\u7684TableClass\u3010%s\u3011\uff0c\u5bf9\u5e94Table\u5b9e\u4f53\u4e0d\u5b58\u5728", tableClass.getName()));
        }

        this.tableFiltered = true;
        // Stores the id reported by the resolved table entity, which is what getTableId of
        // incoming events is compared against.
        this.tableId = tableEntity.getId();
    }

    /**
     * Same lookup as the class constructor but from a table id string; there is no explicit null
     * check here, so a null id goes straight to GOTManager.getTable.
     */
    public DravedorRecordEventListener(String tableEntityId)
    {
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Table tableEntity = gotManager.getTable(tableEntityId);
        if (tableEntity == null)
        {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("\u65e0\u6548\u7684Table\u7f16\u53f7\u3010%s\u3011\uff0c\u5bf9\u5e94Table\u5b9e\u4f53\u4e0d\u5b58\u5728", tableEntityId));
        }

        this.tableFiltered = true;
        this.tableId = tableEntity.getId();
    }

    @Override
    public final void onApplicationEvent(DravedorRecordEvent event)
    {
        // Filtering compares the event's class-derived table id with the stored id; events for
        // other tables return before any hook runs.
        if (this.tableFiltered && !event.getTableId().equals(this.tableId))
        {
            return;
        }

        // The event classes are siblings under DravedorRecordEvent, so at most one branch matches
        // and the order of checks does not matter; any other subclass reaches no hook.
        if (event instanceof DravedorRecordBeforeInitEvent)
        {
            this.onBeforeInit((DravedorRecordBeforeInitEvent) event);
        } else if (event instanceof DravedorRecordAfterInitEvent)
        {
            this.onAfterInit((DravedorRecordAfterInitEvent) event);
        } else if (event instanceof DravedorRecordBeforeInsertEvent)
        {
            this.onBeforeInsert((DravedorRecordBeforeInsertEvent) event);
        } else if (event instanceof DravedorRecordAfterInsertEvent)
        {
            this.onAfterInsert((DravedorRecordAfterInsertEvent) event);
        } else if (event instanceof DravedorRecordBeforeUpdateEvent)
        {
            this.onBeforeUpdate((DravedorRecordBeforeUpdateEvent) event);
        } else if (event instanceof DravedorRecordAfterUpdateEvent)
        {
            this.onAfterUpdate((DravedorRecordAfterUpdateEvent) event);
        } else if (event instanceof DravedorRecordBeforeDeleteEvent)
        {
            this.onBeforeDelete((DravedorRecordBeforeDeleteEvent) event);
        } else if (event instanceof DravedorRecordAfterDeleteEvent)
        {
            this.onAfterDelete((DravedorRecordAfterDeleteEvent) event);
        }
    }

    /**
     * Hooks default to doing nothing, so an unoverridden event type is simply ignored.
     */
    protected void onBeforeInit(DravedorRecordBeforeInitEvent event)
    {
    }

    protected void onAfterInit(DravedorRecordAfterInitEvent event)
    {
    }

    protected void onBeforeInsert(DravedorRecordBeforeInsertEvent event)
    {
    }

    protected void onAfterInsert(DravedorRecordAfterInsertEvent event)
    {
    }

    protected void onBeforeUpdate(DravedorRecordBeforeUpdateEvent event)
    {
    }

    protected void onAfterUpdate(DravedorRecordAfterUpdateEvent event)
    {
    }

    protected void onBeforeDelete(DravedorRecordBeforeDeleteEvent event)
    {
    }

    protected void onAfterDelete(DravedorRecordAfterDeleteEvent event)
    {
    }
}
