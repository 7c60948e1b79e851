package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 客户端网络请求出错日志（Log.logClientNetworkError），对应日志数据库的表Log_ClientNetworkError。
 */
public class Log_ClientNetworkError extends Log_Base {

	private String requestId;

	private Date startDateTime;

	private long duration;

	private String classType;

	private String className;

	private String methodName;

	private String readyState;

	private String httpStatus;

	private String statusText;

	private String state;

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

	public String getClassType() {
		return classType;
	}

	public void setClassType(String classType) {
		this.classType = classType;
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

	public String getReadyState() {
		return readyState;
	}

	public void setReadyState(String readyState) {
		this.readyState = readyState;
	}

	public String getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(String httpStatus) {
		this.httpStatus = httpStatus;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
