/*
 * Process-wide singleton created eagerly when the class loads. Its run id stays fixed for the life
 * of the process. The started flag and the start time are volatile, so a write made on one thread
 * is seen by readers on other threads.
 */
package dravedor.erp.framework.core;

import java.util.Date;
import java.util.UUID;

/**
 * 服务器运行状态：本次运行的标识、是否已启动及启动时间。
 */
public final class ServerStat {

	private static final ServerStat stat = new ServerStat();

	/** 本次运行的标识，日志以它区分服务器的各次运行 */
	private final String serverStatId = UUID.randomUUID().toString();

	private volatile boolean started;

	private volatile Date serverStartedTime;

	private ServerStat() {
	}

	public static ServerStat getStat() {
		return stat;
	}

	public String getServerStatId() {
		return serverStatId;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public Date getServerStartedTime() {
		return serverStartedTime;
	}

	public void setServerStartedTime(Date serverStartedTime) {
		this.serverStartedTime = serverStartedTime;
	}
}
