package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 客户端操作日志：用户在窗体上的一次操作（Log.logClientBehavior、PlatformLog.logClientBehavior），对应日志数据库的表Log_ClientBehavior。
 */
public class Log_ClientBehavior extends Log_Base {

	private Date dateTime;

	private String operationId;

	private String menuItemId;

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

	public String getMenuItemId() {
		return menuItemId;
	}

	public void setMenuItemId(String menuItemId) {
		this.menuItemId = menuItemId;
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
