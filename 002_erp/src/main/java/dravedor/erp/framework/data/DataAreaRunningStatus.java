/*
 * Plain two-value marker with no behaviour of its own.
 */
package dravedor.erp.framework.data;

/**
 * 账套的运行状态：是否已完成初始化（会话工厂等已建立）。
 */
public enum DataAreaRunningStatus {
	Initialized,
	Uninitialized,
}
