package dravedor.erp.framework.logging.bean;

/**
 * Web请求日志（尚无代码写入），对应日志数据库的表Log_Web。
 */
public class Log_Web extends Log_Request {
}
