/*
 * Record positions that locateRecord can move to, in declaration order.
 */
package dravedor.erp.gotmodel.form.remote;

/**
 * locateRecord命令定位的记录
 */
public enum RecordCursorType {
	First, Previous, Next, Last
}
