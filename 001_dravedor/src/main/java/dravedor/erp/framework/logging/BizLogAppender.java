package dravedor.erp.framework.logging;

/**
 * 业务日志的输出端，由BizLogAppenderChain串起（见ERPServerManager.registerObjects）。
 */
public interface BizLogAppender {
}
