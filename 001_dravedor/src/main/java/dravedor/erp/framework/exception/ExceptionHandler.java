/*
 * One step of an ExceptionHandlerChain, fed the exception returned by the step before.
 */
package dravedor.erp.framework.exception;

public interface ExceptionHandler {
    /** 处理异常，返回值传给处理链中的下一个处理器*/
    Exception handleException(Exception exception);
}
