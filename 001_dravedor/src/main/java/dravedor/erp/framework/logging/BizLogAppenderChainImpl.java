/*
 * Keeps appenders in a list in the order they arrive, logging each one's class name as it is
 * added.
 */
package dravedor.erp.framework.logging;

import java.util.ArrayList;
import java.util.List;

public class BizLogAppenderChainImpl implements BizLogAppenderChain {
	private static Logger log = Logger.getLogger(BizLogAppenderChainImpl.class);

	/** 按加入的顺序 */
	private List<BizLogAppender> appenders = new ArrayList<BizLogAppender>();

	/**
	 * Synchronized because the ArrayList is not thread-safe on its own.
	 */
	public synchronized void addAppender(BizLogAppender appender) {
		log.info(String.format("添加业务日志输出端：%s", appender.getClass().getName()));
		appenders.add(appender);
	}
}
