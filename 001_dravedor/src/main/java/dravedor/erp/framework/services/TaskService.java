/*
 * Declares listing data area tasks and cancelling one by its service id.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.task.DataAreaTask;

import java.util.List;

public interface TaskService {

    public List<DataAreaTask> getTasks();

    public boolean cancelTask(String serviceId);

}
