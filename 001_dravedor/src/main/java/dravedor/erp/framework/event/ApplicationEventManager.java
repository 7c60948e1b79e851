/*
 * Contract for adding and removing listeners (one at a time, by class loader, or all at once) and
 * for publishing events to them.
 */
package dravedor.erp.framework.event;

/**
 * 应用事件监听器的登记及事件发布。
 */
public interface ApplicationEventManager {

	void addApplicationListener(ApplicationListener<?> listener);

	void removeApplicationListener(ApplicationListener<?> listener);

	void removeApplicationListeners(ClassLoader classLoader);

	void removeAllListeners();

	void publishEvent(ApplicationEvent event);
}
