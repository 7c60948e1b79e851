package dravedor.erp.framework.services;

/** *************************需记录日志的服务 START************************** */
public interface ClientLoggingService
{
}
/** *************************需记录日志的服务 END************************** */
