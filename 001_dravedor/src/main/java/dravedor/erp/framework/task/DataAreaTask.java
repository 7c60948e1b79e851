/*
 * Base for background jobs. A subclass supplies execute, and run wraps it with data area switching
 * and status tracking. TaskFactoryImpl calls prepare, schedules the task and then hands it the
 * Future. cancel, which is package-private and used by TaskManagerImpl, stops later runs and fixes
 * the status at Cancelled.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.logging.Logger;

import java.util.UUID;
import java.util.concurrent.Future;

/**
 * 后台任务：在所属账套中（全局任务不切换账套）执行execute，一次性或按周期重复。
 */
public abstract class DataAreaTask implements Runnable {

	private static Logger log = Logger.getLogger(DataAreaTask.class);

	/** 任务的服务标识，TaskService按它取消任务 */
	private final String serviceId = "service_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);

	/** 任务所属的GOT实体，没有时为null */
	protected String entityId;

	private String dataArea;

	private TaskMode taskMode;

	private volatile TaskStatus taskStatus = TaskStatus.Initializing;

	private Future<?> future;

	/**
	 * 任务的工作。
	 */
	protected abstract void execute() throws Exception;

	@Override
	public void run() {
		// A null data area marks a global task, which runs without switching. Otherwise the
		// switcher is taken from the container under a fixed key.
		DataAreaSwitcher switcher = dataArea == null ? null
				: ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		if (switcher != null) {
			switcher.startUsingDataArea(dataArea);
		}
		updateStatus(TaskStatus.Running);
		try {
			execute();
			// After a successful run, a one-time task becomes Stopped and a repeated task stays
			// Running until its next period.
			updateStatus(taskMode == TaskMode.Onetime ? TaskStatus.Stopped : TaskStatus.Running);
		} catch (Throwable e) {
			// A failed run is recorded; a repeated task still runs at its next period.
			updateStatus(TaskStatus.Error);
			log.error(String.format("任务%s在账套%s中执行出错", getClass().getName(), dataArea), e);
		} finally {
			if (switcher != null) {
				switcher.endUsingDataArea(dataArea);
			}
		}
	}

	/**
	 * 取消任务，正在进行的一次执行会做完。
	 */
	synchronized void cancel() {
		// future is null if cancel comes before setFuture. cancel(false) does not interrupt a run
		// already in progress.
		if (future != null) {
			future.cancel(false);
		}
		taskStatus = TaskStatus.Cancelled;
	}

	private synchronized void updateStatus(TaskStatus status) {
		// Cancelled is final: a run that ends after cancel cannot overwrite it with Running,
		// Stopped or Error.
		if (taskStatus != TaskStatus.Cancelled) {
			taskStatus = status;
		}
	}

	void prepare(String dataArea, TaskMode taskMode) {
		this.dataArea = dataArea;
		this.taskMode = taskMode;
	}

	void setFuture(Future<?> future) {
		this.future = future;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getDataArea() {
		return dataArea;
	}

	public TaskStatus getTaskStatus() {
		return taskStatus;
	}
}
