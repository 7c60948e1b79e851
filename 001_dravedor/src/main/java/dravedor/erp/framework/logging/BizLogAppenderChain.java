/*
 * Accepts business log appenders one at a time.
 */
package dravedor.erp.framework.logging;

/**
 * 业务日志输出端的函数链
 */
public interface BizLogAppenderChain {

	public void addAppender(BizLogAppender appender);
}
