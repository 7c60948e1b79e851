/*
 * Chain handler that always throws: the first ERPException found along the cause chain is
 * rethrown, otherwise the exception is wrapped in a new ERPException whose message appends the
 * original one.
 */
package dravedor.erp.framework.exception;

import java.lang.reflect.InvocationTargetException;

/**
 * 将异常转换为 ERPException 抛给客户端
 *
 */
public class ThrowERPExceptionToClientExceptionHandler implements ExceptionHandler {

    @Override
    public Exception handleException(Exception exception) {
        ERPException erpEx = null;
        erpEx = unwrapErpException(exception);
        if (erpEx == null) {
            erpEx = new ERPException("服务端调用出错:\n" + exception.getMessage(), exception);
        }
        throw erpEx;
    }

    private static ERPException unwrapErpException(Exception exception) {
        // Unwrap InvocationTargetException If Needed.
        if (exception instanceof ERPException) {
            return (ERPException) exception;
        }
        Throwable cause = exception.getCause();
        // Descends one cause at a time, so an ERPException nested deep inside wrappers is still
        // found; an Error as cause ends the search with null.
        if (cause instanceof Exception) {
            return unwrapErpException((Exception) cause);
        }
        if (exception instanceof InvocationTargetException) {
            Throwable t = ((InvocationTargetException) exception).getTargetException();
            if (t instanceof Exception) {
                return unwrapErpException((Exception) t);
            }
        }
        // Give Up.
        return null;
    }
}
