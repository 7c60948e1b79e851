/*
 * Carries a change of one table field's value on one record, from a source value to a target
 * value, published through the framework's ApplicationEvent type.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

public class DataAdjustEvent extends ApplicationEvent {

    private GOT_Table.TableField tableField;
    private long recordId;
    private Object sourceValue;
    private Object targetValue;

    public DataAdjustEvent(GOT_Table.TableField tableField, long recId, Object sourceValue, Object targetValue) {
        // The event source is the record id boxed as a Long, so listeners calling getSource
        // receive the id rather than the field or the values.
        super(Long.valueOf(recId));
        this.tableField = tableField;
        this.recordId = recId;
        this.sourceValue = sourceValue;
        this.targetValue = targetValue;
    }

    /**
     * Resolves the owning table through the stored field, so a null field makes this call fail.
     */
    public GOT_Table getTableEntity() {
        return this.tableField.getTable();
    }

    public GOT_Table.TableField getTableField(){ return this.tableField; }

    public Object getSourceValue() {
        return sourceValue;
    }

    public Object getTargetValue() {
        return targetValue;
    }
}
