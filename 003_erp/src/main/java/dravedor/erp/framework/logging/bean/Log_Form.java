/*
 * Unlike Log_Base and Log_Request this class is not abstract, so it can be built directly as well
 * as through its two subclasses. It locates an operation down to one control: the form, its data
 * source, a field of that source, and the form item.
 */
package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 窗体操作的日志共有的字段：时间、操作、窗体及其数据源、字段、控件（Log_ClientBehavior、Log_DravedorForm）。
 */
public class Log_Form extends Log_Base {

	/**
	 * The moment of the operation itself, unlike the start time plus duration that request logs
	 * use.
	 */
	private Date dateTime;

	private String operationId;

	private String formId;

	private String formDataSourceName;

	private String formDataSourceFieldName;

	private String formItemName;

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormDataSourceName() {
		return formDataSourceName;
	}

	public void setFormDataSourceName(String formDataSourceName) {
		this.formDataSourceName = formDataSourceName;
	}

	public String getFormDataSourceFieldName() {
		return formDataSourceFieldName;
	}

	public void setFormDataSourceFieldName(String formDataSourceFieldName) {
		this.formDataSourceFieldName = formDataSourceFieldName;
	}

	public String getFormItemName() {
		return formItemName;
	}

	public void setFormItemName(String formItemName) {
		this.formItemName = formItemName;
	}
}
