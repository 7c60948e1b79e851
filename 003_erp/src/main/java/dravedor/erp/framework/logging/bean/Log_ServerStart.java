/*
 * A stand-alone record that does not derive from Log_Base, since a server start has no user, data
 * area or client session; it keeps the start time, the host's identity and the mode flags.
 */
package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 服务器启动日志：每次启动一条（Log.logServerStart），对应日志数据库的表Log_ServerStart。
 */
public class Log_ServerStart {

	/**
	 * statId and remark are declared here because this class does not inherit them from Log_Base.
	 */
	private String statId;

	private String version;

	/**
	 * debug and webDynamic are primitive booleans, so each one reads as false when its setter is
	 * never called.
	 */
	private boolean debug;

	private boolean webDynamic;

	private Date startedTime;

	/**
	 * ipAddress, hostName and operationSystem describe the machine the server started on.
	 */
	private String ipAddress;

	private String hostName;

	private String operationSystem;

	private String remark;

	public String getStatId() {
		return statId;
	}

	public void setStatId(String statId) {
		this.statId = statId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isWebDynamic() {
		return webDynamic;
	}

	public void setWebDynamic(boolean webDynamic) {
		this.webDynamic = webDynamic;
	}

	public Date getStartedTime() {
		return startedTime;
	}

	public void setStartedTime(Date startedTime) {
		this.startedTime = startedTime;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getOperationSystem() {
		return operationSystem;
	}

	public void setOperationSystem(String operationSystem) {
		this.operationSystem = operationSystem;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
