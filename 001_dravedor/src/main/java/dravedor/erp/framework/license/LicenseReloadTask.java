/*
 * A task whose execute re-reads every cached license through LicenseManager.reload.
 */
package dravedor.erp.framework.license;

import dravedor.erp.framework.task.DataAreaTask;

/**
 * 重新读取License文件，使更新的License文件不必重启服务器即可生效。由ERPServerManager作为全局任务每天执行。
 */
public class LicenseReloadTask extends DataAreaTask {

	@Override
	protected void execute() {
		LicenseManager.reload();
	}
}
