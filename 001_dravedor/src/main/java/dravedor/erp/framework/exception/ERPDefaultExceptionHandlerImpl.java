/*
 * Logs an exception and rethrows it as an ERPException, so as a chain handler it ends the chain
 * instead of returning. The conversion gives Hibernate constraint and stale-state errors their own
 * error codes, turns null pointers into a warning, and digs through wrapping causes to reach the
 * underlying exception.
 */
package dravedor.erp.framework.exception;

import dravedor.erp.framework.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

import org.hibernate.StaleObjectStateException;
import org.hibernate.exception.ConstraintViolationException;

/**
 * 用于转换异常信息
 *
 */
public class ERPDefaultExceptionHandlerImpl implements ExceptionHandler {
	private static Logger log = Logger.getLogger(ERPDefaultExceptionHandlerImpl.class);

	@Override
    public Exception handleException(Exception exception) {
        ERPException erpEx = null;
        log.error(exception);
        erpEx = toErpException(exception);
        // toErpException returns null only for a null input, e.g. an ExecutionException cause with
        // no cause of its own; a generic server-call message is used then.
        if (erpEx == null) {
            erpEx = new ERPException("服务端调用出错", exception);
        }
        throw erpEx;
    }
   	
   	private static ERPException toErpException(Throwable exception) {
   		if (exception == null) {
   			return null;
   		}
   		if (exception instanceof ConstraintViolationException) {
            ConstraintViolationException ex = (ConstraintViolationException) exception;
            ERPException e = new ERPException(ex);
            e.setErrorCode("hibernate.ConstraintViolationException");
            e.setMessage(ex.getSQLException().getMessage());
            return e;
        }
        if (exception instanceof StaleObjectStateException) {
            StaleObjectStateException ex = (StaleObjectStateException) exception;
            ERPException e = new ERPException(ex);
            e.setErrorCode("hibernate.StaleObjectStateException");
            e.setMessage(ex.getMessage());
            return e;
        }
        if (exception instanceof NullPointerException) {
            ((NullPointerException) exception).printStackTrace();
            return new ERPException(ERPExceptionType.WARN, "空指针异常");
        }
        // Unwrapping looks at the cause's type, not the exception's own, and runs before the
        // ERPException check below; e.g. a RuntimeException wrapping an InvocationTargetException
        // whose target is a StaleObjectStateException yields code
        // hibernate.StaleObjectStateException.
        Throwable cause = exception.getCause();
        if (cause instanceof ERPException) {
            return toErpException(cause);
        }
        if (cause instanceof ExecutionException) {
            return toErpException(cause.getCause());
        }
        if (cause instanceof InvocationTargetException) {
            return toErpException(((InvocationTargetException) cause).getTargetException());
        }
        if (exception instanceof ERPException) {
            return (ERPException) exception;
        }
        return new ERPException(exception);
	}
}
