/*
 * Contract for registering, listing, removing and recycling data area tasks, either one task at a
 * time or all tasks of one entity id.
 */
package dravedor.erp.framework.task;

import java.util.List;

public interface TaskManager {

    void registerTask(DataAreaTask dataAreaTask);

    List<DataAreaTask> getTasks();

    List<DataAreaTask> getTasks(String entityId);

    void removeTask(DataAreaTask dataAreaTask);

    void removeTasks(String entityId);

    void recycleTask(DataAreaTask dataAreaTask);

    void recycleTasks(String entityId);

}
