package dravedor.erp.framework.logging;

/**
 * 经log4j输出业务日志的输出端
 */
public class Log4jBizLogAppenderImpl implements BizLogAppender {
}
