package dravedor.erp.framework.services;

/**
 * Reports whether the system is in maintenance mode and which message to show.
 */
public interface SystemMaintenanceService {

    /**
     * 是否处于维护模式
     * @return 是否处于维护模式
     */
    public boolean isMaintenance();

    /**
     * 获取维护模式提示信息
     * @return 维护模式提示信息
     */
    public String getMaintenanceMessage();
}
