/*
 * Receives events through onApplicationEvent, typed by the event class the listener declares.
 */
package dravedor.erp.framework.event;

import java.util.EventListener;

/**
 * 应用事件监听器；泛型参数E声明其接收的事件类型（含子类）。
 */
public interface ApplicationListener<E extends ApplicationEvent> extends EventListener {

	void onApplicationEvent(E event);
}
