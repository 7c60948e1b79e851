package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 客户端操作日志：用户在窗体上的一次操作（Log.logClientBehavior、PlatformLog.logClientBehavior），对应日志数据库的表Log_ClientBehavior。
 */
public class Log_ClientBehavior {

	private String statId;

	private String dataArea;

	private String userId;

	private String userName;

	private String clientSessionId;

	private Date dateTime;

	private String operationId;

	private String menuItemId;

	private String formId;

	private String formDataSourceName;

	private String formDataSourceFieldName;

	private String formItemName;

	private String remark;

	public String getStatId() {
		return statId;
	}

	public void setStatId(String statId) {
		this.statId = statId;
	}

	public String getDataArea() {
		return dataArea;
	}

	public void setDataArea(String dataArea) {
		this.dataArea = dataArea;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getClientSessionId() {
		return clientSessionId;
	}

	public void setClientSessionId(String clientSessionId) {
		this.clientSessionId = clientSessionId;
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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
