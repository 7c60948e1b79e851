package dravedor.erp.framework.task;

/**
 * State of a task; Error marks a failed run, kept apart from Stopped and Cancelled.
 */
public enum TaskStatus {

    /** 初始化 */
    Initializing,

    /** 运行中 */
    Running,

    /** 已停止 */
    Stopped,

    /** 执行异常 */
    Error,

    /** 已取消 */
    Cancelled

}
