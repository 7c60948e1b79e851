/*
 * Shared session fields for the client, form and request log records; each subclass adds its own
 * columns. Every field starts as null, and nothing here checks or formats a value.
 */
package dravedor.erp.framework.logging.bean;

/**
 * 会话日志Log_*的公共部分：统计Id、数据区、用户、客户端会话及备注，对应各日志表的同名列。
 */
public abstract class Log_Base {

	/**
	 * Log_ServerStart declares its own statId and remark, because it does not extend this class.
	 */
	private String statId;

	private String dataArea;

	private String userId;

	private String userName;

	private String clientSessionId;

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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
