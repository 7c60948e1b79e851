/*
 * Writes business log lines to one logger per data area, named by the fixed prefix plus the data
 * area name. Data-area events fetch or create that area's logger and record the event. Server
 * start and stop lines go only to loggers already in the map, so a data area that raised no event
 * before gets no server line.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.core.ServerListener;
import dravedor.erp.framework.data.DataAreaListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按账套分开的log4j业务日志输出端：每个账套一个记录器dravedor.erp.framework.logging.BizLog.&lt;账套&gt;。
 * 账套创建、初始化时得到其记录器并记下；服务器启动完成及即将停止时记入每个已知账套的记录器。
 */
public class Log4jMultiDataAreaBizLogAppenderImpl implements BizLogAppender, ServerListener, DataAreaListener {

	private static final String LOGGER_NAME_PREFIX = "dravedor.erp.framework.logging.BizLog.";

	/** 已创建或已初始化的账套的记录器，按账套名 */
	private Map<String, Logger> dataAreaLoggers = new ConcurrentHashMap<String, Logger>();

	private Logger getDataAreaLogger(String dataArea) {
		// computeIfAbsent creates each logger once per name. For data area A1 the name is the
		// prefix followed by A1, and later calls reuse that entry.
		return dataAreaLoggers.computeIfAbsent(dataArea, name -> Logger.getLogger(LOGGER_NAME_PREFIX + name));
	}

	@Override
	public void onDataAreaCreated(String dataArea) {
		getDataAreaLogger(dataArea).info(String.format("账套%s已创建", dataArea));
	}

	@Override
	public void onDataAreaIntialized(String dataArea) {
		getDataAreaLogger(dataArea).info(String.format("账套%s已初始化", dataArea));
	}

	@Override
	public void serverStarted() {
		for (Logger logger : dataAreaLoggers.values()) {
			logger.info("服务器启动完成");
		}
	}

	@Override
	public void serverStopping() {
		for (Logger logger : dataAreaLoggers.values()) {
			logger.info("服务器即将停止");
		}
	}
}
