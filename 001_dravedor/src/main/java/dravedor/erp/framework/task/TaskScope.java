/*
 * Lists where a task applies: the current data area, every data area, or globally.
 */
package dravedor.erp.framework.task;

public enum TaskScope {

    /** 当前数据区 */
    CurrentDataArea,

    /** 所有数据区 */
    EveryDataArea,

    /** 全局 */
    Global,

}
