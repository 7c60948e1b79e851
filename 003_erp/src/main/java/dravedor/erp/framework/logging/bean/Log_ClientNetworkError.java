/*
 * Extends the network request record, so a failed call keeps its request id, timing, class and
 * method, and adds the reply's status details.
 */
package dravedor.erp.framework.logging.bean;

/**
 * 客户端网络请求出错日志（Log.logClientNetworkError），对应日志数据库的表Log_ClientNetworkError。
 */
public class Log_ClientNetworkError extends Log_ClientNetworkRequest {

	/**
	 * All four status values are stored as strings, so numeric codes reach the log table as text.
	 */
	private String readyState;

	private String httpStatus;

	private String statusText;

	private String state;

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
