/*
 * Adds only classType to the inherited request fields; timing, request id, class and method come
 * from Log_Request.
 */
package dravedor.erp.framework.logging.bean;

/**
 * 客户端网络请求日志：一次远程调用的起始时间和耗时（Log.logClientNetworkRequest），对应日志数据库的表Log_ClientNetworkRequest。
 */
public class Log_ClientNetworkRequest extends Log_Request {

	private String classType;

	public String getClassType() {
		return classType;
	}

	public void setClassType(String classType) {
		this.classType = classType;
	}
}
