/*
 * Abstract base for the request-style logs (service dispatcher, client network request and error,
 * web); each record describes one call by its start time and duration instead of a single
 * timestamp.
 */
package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 请求日志的公共部分：请求Id、起始时间、耗时及调用的类和方法，对应各日志表的同名列。
 */
public abstract class Log_Request extends Log_Base {


	private String requestId;

	private Date startDateTime;

	/**
	 * A primitive long, so a record whose duration was never set stores 0.
	 */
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
