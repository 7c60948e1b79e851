/*
 * Creates task instances by reflection and puts them on one shared scheduler, one instance per
 * target data area. newTask picks the data areas from the scope, and schedule builds, registers
 * and schedules each task.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskFactoryImpl implements TaskFactory {

	/**
	 * Two daemon threads are shared by every task. Because they are daemon threads, they do not
	 * keep the JVM running at shutdown.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable, "DravedorERP-Task");
		thread.setDaemon(true);
		return thread;
	});

	@Override
	public void newTask(TaskScope taskScope, Class<? extends DataAreaTask> taskClass, long delay, long period) {
		switch (taskScope) {
		case Global:
			schedule(null, taskClass, delay, period);
			break;
		case CurrentDataArea:
			schedule(DataAreaHelper.getCurrentDataArea(), taskClass, delay, period);
			break;
		case EveryDataArea:
			for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
				schedule(dataArea.getName(), taskClass, delay, period);
			}
			break;
		}
	}

	private void schedule(String dataArea, Class<? extends DataAreaTask> taskClass, long delay, long period) {
		DataAreaTask task;
		try {
			task = taskClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException(String.format("创建任务%s出现错误", taskClass.getName()), e);
		}
		// A period above 0 makes the task Repeated; any other period makes it Onetime. The same
		// test chooses the scheduling call below.
		task.prepare(dataArea, period > 0 ? TaskMode.Repeated : TaskMode.Onetime);
		if (dataArea != null) {
			// Global tasks, whose data area is null, are not registered with any TaskManager.
			ObjectContainer.getInstance(TaskManager.class, dataArea).registerTask(task);
		}
		// Example: delay 1000 and period 60000 run the task after one second and then once a
		// minute at a fixed rate. A run that takes longer than the period delays the next run
		// rather than overlapping it.
		Future<?> future = period > 0 ? scheduler.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS)
				: scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
		task.setFuture(future);
	}
}
