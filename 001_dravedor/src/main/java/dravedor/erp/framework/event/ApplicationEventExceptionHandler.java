package dravedor.erp.framework.event;

/**
 * 事件异常处理接口
 *
 */
public interface ApplicationEventExceptionHandler {
    /**
     * 处理事件中的异常
     * @param event 事件
     * @param cause 引起的异常
     */
    void handler(ApplicationEvent event, Throwable cause);
}
