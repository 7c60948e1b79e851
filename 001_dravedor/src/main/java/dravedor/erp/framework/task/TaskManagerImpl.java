/*
 * Holds the tasks registered for one data area in a copy-on-write list, so lookups and removals
 * can run while other threads register tasks. The lists handed out are copies. Recycling cancels a
 * task before removing it, while plain removal leaves the task scheduled.
 */
package dravedor.erp.framework.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 一个账套的任务；recycle先取消任务再移除，remove只移除。
 */
public class TaskManagerImpl implements TaskManager {

	private final List<DataAreaTask> tasks = new CopyOnWriteArrayList<DataAreaTask>();

	@Override
	public void registerTask(DataAreaTask dataAreaTask) {
		tasks.add(dataAreaTask);
	}

	@Override
	public List<DataAreaTask> getTasks() {
		return new ArrayList<DataAreaTask>(tasks);
	}

	@Override
	public List<DataAreaTask> getTasks(String entityId) {
		List<DataAreaTask> entityTasks = new ArrayList<DataAreaTask>();
		for (DataAreaTask task : tasks) {
			// Objects.equals lets a null entityId select the tasks that have no entity.
			if (Objects.equals(entityId, task.getEntityId())) {
				entityTasks.add(task);
			}
		}
		return entityTasks;
	}

	@Override
	public void removeTask(DataAreaTask dataAreaTask) {
		tasks.remove(dataAreaTask);
	}

	@Override
	public void removeTasks(String entityId) {
		tasks.removeAll(getTasks(entityId));
	}

	@Override
	public void recycleTask(DataAreaTask dataAreaTask) {
		dataAreaTask.cancel();
		tasks.remove(dataAreaTask);
	}

	@Override
	public void recycleTasks(String entityId) {
		for (DataAreaTask task : getTasks(entityId)) {
			recycleTask(task);
		}
	}
}
