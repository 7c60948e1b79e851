/*
 * Severity levels of an ERPException; LogExceptionHandler logs each at the matching level.
 */
package dravedor.erp.framework.exception;

/**
 * 枚举异常类
 *
 */
public enum ERPExceptionType {
    DEBUG, INFO, WARN, ERROR, FATAL
}
