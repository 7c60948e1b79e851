package dravedor.erp.framework.logging.bean;

/**
 * 服务调用日志：ServiceDispatcher的一次远程服务调用的起始时间和耗时（Log.logServiceDispatcher），对应日志数据库的表Log_ServiceDispatcher。
 */
public class Log_ServiceDispatcher extends Log_Request {
}
