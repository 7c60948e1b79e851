/*
 * Logs through LogExceptionHandler, but passes the first ERPException found in the wrapper chain
 * so that its type chooses the log level. It then returns the original exception unchanged for the
 * next handler in the chain.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.LogExceptionHandler;

import java.lang.reflect.InvocationTargetException;

/**
 * 记录日志的异常处理器：服务方法抛出的ERPException常被包装（如InvocationTargetException），
 * 此时按被包装的ERPException的类型(DEBUG/INFO/WARN/ERROR/FATAL)确定日志级别，而不是一律记为error。
 */
public class AlterLogLevelLogExceptionHandler extends LogExceptionHandler {

	@Override
	public Exception handleException(Exception exception) {
		ERPException erpException = findERPException(exception);
		if (erpException != null) {
			super.handleException(erpException);
		} else {
			super.handleException(exception);
		}
		// 原异常传给处理链中的下一个处理器
		return exception;
	}

	/**
	 * 沿cause链找到第一个ERPException，找不到时返回null
	 */
	private static ERPException findERPException(Throwable exception) {
		// The recursion ends at the end of the cause chain, giving null.
		if (exception == null) {
			return null;
		}
		if (exception instanceof ERPException) {
			return (ERPException) exception;
		}
		if (exception instanceof InvocationTargetException) {
			// Reflection wrappers are unwrapped through getTargetException; every other throwable
			// is followed through getCause. Example: an InvocationTargetException around a WARN
			// ERPException is logged at that WARN level.
			return findERPException(((InvocationTargetException) exception).getTargetException());
		}
		return findERPException(exception.getCause());
	}
}
