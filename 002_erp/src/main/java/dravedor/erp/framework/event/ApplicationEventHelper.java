/*
 * Static shortcuts that look up the ApplicationEventManager in ObjectContainer on every call and
 * forward listener registration and event publishing to it.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.core.ObjectContainer;

public final class ApplicationEventHelper
{
	/**
	 * 事件监听器注册方法
	 * 
	 * @param listener
	 */
	public static void addApplicationListener(ApplicationListener<?> listener)
	{
		ObjectContainer.getInstance(ApplicationEventManager.class).addApplicationListener(listener);
	}
	
	/**
	 * 事件发布方法
	 * 
	 * @param event
	 */
	public static void publishEvent(ApplicationEvent event)
	{
		ObjectContainer.getInstance(ApplicationEventManager.class).publishEvent(event);
	}  

	/**
	 * 事件发布方法，同publishEvent
	 * 
	 * @param event
	 */
	public static void publishApplicationEvent(ApplicationEvent event)
	{
		// Identical to publishEvent; both names reach the same manager method.
		ObjectContainer.getInstance(ApplicationEventManager.class).publishEvent(event);
	}
}
