/*
 * Chain handler that logs an exception and returns it unchanged, so later handlers still receive
 * it.
 */
package dravedor.erp.framework.exception;

import dravedor.erp.framework.logging.Logger;

/**
 * 按异常类型记录日志的异常处理器
 *
 */
public class LogExceptionHandler implements ExceptionHandler{
	private static Logger log = Logger.getLogger(LogExceptionHandler.class);

	@Override
    public Exception handleException(Exception exception) {
		// ERPExceptions are logged at the level matching their type, e.g. a WARN type goes to
		// log.warn; a null type falls through to error, as do plain exceptions.
		if (exception instanceof ERPException) {
			ERPException ex = (ERPException) exception;
	        ERPExceptionType type = ex.getType();
	        if (type == ERPExceptionType.DEBUG) {
	            log.debug("oops, got an ERPException: ", ex);
	        } else if (type == ERPExceptionType.INFO) {
	            log.info("oops, got an ERPException: ", ex);
	        } else if (type == ERPExceptionType.WARN) {
	            log.warn("oops, got an ERPException: ", ex);
	        } else if (type == ERPExceptionType.ERROR) {
	            log.error("oops, got an ERPException: ", ex);
	        } else if (type == ERPExceptionType.FATAL){
	            log.fatal("oops, got an ERPException: ", ex);
	        } else {
	            log.error("oops, got an ERPException: ", ex);
	        }
		} else {
			log.error("oops, got an exception: ", exception);
		}
		
		// Returning the input passes it on to the next handler.
		return exception;
	}
}
