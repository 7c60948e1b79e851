/*
 * Management status of a data area; new DataArea objects start Active.
 */
package dravedor.erp.framework.data;

/**
 * 账套的管理状态：启用或禁用。
 */
public enum DataAreaMgtStatus {
	Active,
	Disabled,
}
