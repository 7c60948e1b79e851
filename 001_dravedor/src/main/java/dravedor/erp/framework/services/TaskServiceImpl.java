/*
 * Lists and cancels tasks through the TaskManager of the current data area.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.task.DataAreaTask;
import dravedor.erp.framework.task.TaskManager;

import java.util.List;

public class TaskServiceImpl implements TaskService {
    @Override
    public List<DataAreaTask> getTasks() {
        return DataAreaObjectContainer.getCurrentDataAreaInstance(TaskManager.class).getTasks();
    }

    @Override
    public boolean cancelTask(String serviceId) {
        List<DataAreaTask> tasks = getTasks();
        for (DataAreaTask task : tasks) {
            if (task.getServiceId().equals(serviceId)) {
                DataAreaObjectContainer.getCurrentDataAreaInstance(TaskManager.class).recycleTask(task);
                return true;
            }
        }
        throw new ERPException(ERPExceptionType.ERROR, "未找到serviceId为"+serviceId+"的task");
    }
}
