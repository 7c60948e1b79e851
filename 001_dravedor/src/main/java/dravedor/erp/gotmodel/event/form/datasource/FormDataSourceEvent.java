/*
 * Common base of every data-source event: it holds the form id, the data-source id and the
 * CommandArg, and passes "formId.formDataSourceId" up as the event source. Subclasses add the
 * record, query or result, and FormDataSourceEventListener filters on the two ids.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

/**
 * @Description: 参数数据源可监听的事件
 * @classname FormDataSourceEvent
 */
abstract class FormDataSourceEvent extends ApplicationEvent {
    // 画面编号
    private final String formId;
    // 参数数据源编号
    private final String formDataSourceId;
    private CommandArg arg;

    public FormDataSourceEvent(String formId, String formDataSourceId, CommandArg arg) {
        // The ids are joined with a dot, so form "F1" with source "DS1" gives "F1.DS1"; a null id
        // becomes the text "null".
        super(formId + "." + formDataSourceId);
        this.formId = formId;
        this.formDataSourceId = formDataSourceId;
        this.arg = arg;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormDataSourceId() {
        return formDataSourceId;
    }

    /**
     * 获取数据源
     */
    public GOT_Form.FormDataSource getFormDataSource() {
        // The form is looked up on every call through the GOTManager held by ObjectContainer and
        // is not cached; the method returns null when the form id is unknown.
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Form form = gotManager.getForm(formId);
        if (form != null) {
            return form.getFormDataSource(formDataSourceId);
        }
        return null;
    }

    /**
     * 参数执行环境上下文
     */
    public CommandArg getCommandArg() {
        return arg;
    }
}
