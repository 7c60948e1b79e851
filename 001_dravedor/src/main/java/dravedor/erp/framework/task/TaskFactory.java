package dravedor.erp.framework.task;

/**
 * 创建并调度后台任务。
 */
public interface TaskFactory {

	/**
	 * 按范围创建taskClass的任务：延迟delay毫秒后执行，period大于0时每period毫秒重复。
	 * 账套范围的任务每个账套一个，登记在该账套的TaskManager中。
	 */
	void newTask(TaskScope taskScope, Class<? extends DataAreaTask> taskClass, long delay, long period);
}
