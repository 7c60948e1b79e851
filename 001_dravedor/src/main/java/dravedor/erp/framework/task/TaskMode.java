/*
 * Lists the two run modes a task can have: one-time or repeated.
 */
package dravedor.erp.framework.task;

public enum TaskMode {

    /** 一次性 */
    Onetime,

    /** 重复型 */
    Repeated,
}
