/*
 * Contract for scoping a data area to the calling thread, with start and end calls paired on one
 * thread.
 */
package dravedor.erp.framework.data;

/**
 * 使当前线程在startUsingDataArea与endUsingDataArea之间使用指定的账套。
 */
public interface DataAreaSwitcher {

	void startUsingDataArea(String dataArea);

	void endUsingDataArea(String dataArea);
}
