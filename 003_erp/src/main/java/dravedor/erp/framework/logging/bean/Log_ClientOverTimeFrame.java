/*
 * Session fields from Log_Base plus the start time and length of one over-time frame.
 */
package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 客户端超时帧日志：界面一次卡顿的起始时间和时长（Log.logClientOverTimeFrame），对应日志数据库的表Log_ClientOverTimeFrame。
 */
public class Log_ClientOverTimeFrame extends Log_Base {

	private Date startDateTime;

	/**
	 * A primitive long, so a record whose duration was never set stores 0 rather than null.
	 */
	private long duration;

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
}
