package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 客户端网络请求日志：一次远程调用的起始时间和耗时（Log.logClientNetworkRequest），对应日志数据库的表Log_ClientNetworkRequest。
 */
public class Log_ClientNetworkRequest extends Log_Base {

	private String requestId;

	private Date startDateTime;

	private long duration;

	private String classType;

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
}
