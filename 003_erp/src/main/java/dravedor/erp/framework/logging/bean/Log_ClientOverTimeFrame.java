package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 客户端超时帧日志：界面一次卡顿的起始时间和时长（Log.logClientOverTimeFrame），对应日志数据库的表Log_ClientOverTimeFrame。
 */
public class Log_ClientOverTimeFrame {

	private String statId;

	private String dataArea;

	private String userId;

	private String userName;

	private String clientSessionId;

	private Date startDateTime;

	private long duration;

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

	public Date getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(Date startDateTime) {
		this.startDateTime = startDateTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
