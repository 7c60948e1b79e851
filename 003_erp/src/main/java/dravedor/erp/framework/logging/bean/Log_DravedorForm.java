package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 服务端窗体操作日志（Log.logDravedorForm），对应日志数据库的表Log_DravedorForm。
 */
public class Log_DravedorForm extends Log_Base {

	private String requestId;

	private Date dateTime;

	private String operationId;

	private String formId;

	private String formDataSourceName;

	private String formDataSourceFieldName;

	private String formItemName;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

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
