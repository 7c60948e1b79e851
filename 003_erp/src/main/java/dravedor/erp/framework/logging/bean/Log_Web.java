package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * Web请求日志（尚无代码写入），对应日志数据库的表Log_Web。
 */
public class Log_Web extends Log_Base {

	private String requestId;

	private Date startDateTime;

	private long duration;

	private String className;

	private String methodName;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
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

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
}
