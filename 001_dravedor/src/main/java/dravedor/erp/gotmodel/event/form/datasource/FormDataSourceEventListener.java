/*
 * Base listener that receives every FormDataSourceEvent, optionally keeps only those of one form
 * and data source, and forwards each to an empty hook chosen by the event's concrete type.
 * Subclasses override only the hooks they need. onApplicationEvent is final, so the filter and the
 * dispatch cannot be replaced. ActiveRecordEvent, ClientActiveRecordEvent and
 * FormDataSourceLookupEvent match no branch and are dropped without effect.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.util.Objects;

/**
 * @Description: 数据源事件监听器，无参构造时监听所有数据源的事件，否则只监听指定画面数据源的事件
 * @classname FormDataSourceEventListener
 */
public class FormDataSourceEventListener implements ApplicationListener<FormDataSourceEvent> {
    /**
     * True only for the two-argument constructor. Otherwise both id fields stay null and are never
     * read.
     */
    private final boolean filtered;
    private final String fieldFormId;
    private final String fieldFormDataSourceId;

    /**
     * Unfiltered listener: it reacts to events from any form and any data source.
     */
    public FormDataSourceEventListener() {
        this.filtered = false;
        this.fieldFormId = null;
        this.fieldFormDataSourceId = null;
    }

    public FormDataSourceEventListener(String formId, String formDataSourceId) {
        // Null ids are rejected with a NullPointerException before any lookup.
        Objects.requireNonNull(formId, "参数画面编号不允许为空");
        Objects.requireNonNull(formDataSourceId, "参数数据源编号不允许为空");
        // Both ids are checked against the GOT model at construction. A listener for an unknown
        // form or data source therefore fails at once with ERPException, rather than existing and
        // never firing.
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Form formEntity = gotManager.getForm(formId);
        if (formEntity == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的画面编号【%s】，GOT中不存在对应Form", formId));
        }
        GOT_Form.FormDataSource formDataSource = formEntity.getFormDataSource(formDataSourceId);
        if (formDataSource == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的画面数据源编号【%s】，Form【%s】不存在该编号数据源", formDataSourceId, formId));
        }
        this.filtered = true;
        // The stored ids come from the entities found in the model rather than from the arguments,
        // so later comparisons use the model's own ids.
        this.fieldFormId = formEntity.getId();
        this.fieldFormDataSourceId = formDataSource.getId();
    }

    @Override
    public final void onApplicationEvent(FormDataSourceEvent event) {
        // When the filter is on, both ids must match exactly with case-sensitive equals; an event
        // whose id is null fails the comparison and is skipped.
        if (this.filtered) {
            if (!this.fieldFormId.equals(event.getFormId()) || !this.fieldFormDataSourceId.equals(event.getFormDataSourceId())) {
                return;
            }
        }
        // The seven types checked each extend FormDataSourceEvent directly and none extends
        // another, so at most one branch matches and the order of the checks does not change which
        // hook runs.
        if (event instanceof BeforeInitRecordEvent) {
            this.onBeforeInitRecord((BeforeInitRecordEvent) event);
        } else if (event instanceof BeforeDeleteRecordEvent) {
            this.onBeforeDeleteRecord((BeforeDeleteRecordEvent) event);
        } else if (event instanceof BeforeSaveRecordEvent) {
            this.onBeforeSaveRecord((BeforeSaveRecordEvent) event);
        } else if (event instanceof BeforeExecuteQueryEvent) {
            this.onBeforeExecuteQuery((BeforeExecuteQueryEvent) event);
        } else if (event instanceof AfterDeleteRecordEvent) {
            this.onAfterDeleteRecord((AfterDeleteRecordEvent) event);
        } else if (event instanceof AfterSaveRecordEvent) {
            this.onAfterSaveRecord((AfterSaveRecordEvent) event);
        } else if (event instanceof ModifiedFieldEvent) {
            this.onModifiedField((ModifiedFieldEvent) event);
        }
    }

    /**
     * 初始化记录前事件回调
     */
    protected void onBeforeInitRecord(BeforeInitRecordEvent event) {

    }

    /**
     * 删除记录前事件回调
     */
    protected void onBeforeDeleteRecord(BeforeDeleteRecordEvent event) {

    }

    /**
     * 保存记录前事件回调
     */
    protected void onBeforeSaveRecord(BeforeSaveRecordEvent event) {

    }

    /**
     * 执行查询前事件回调
     */
    protected void onBeforeExecuteQuery(BeforeExecuteQueryEvent event) {

    }

    /**
     * 删除记录后事件回调
     */
    protected void onAfterDeleteRecord(AfterDeleteRecordEvent event) {

    }

    /**
     * 保存记录后事件回调
     */
    protected void onAfterSaveRecord(AfterSaveRecordEvent event) {

    }

    /**
     * 修改字段事件回调
     */
    protected void onModifiedField(ModifiedFieldEvent event) {

    }
}
