/*
 * Keeps registered listeners in an insertion-ordered set. On publish it calls each listener whose
 * declared event type accepts the event, synchronously and in registration order. The accepted
 * type is the generic argument of ApplicationListener, resolved with Spring's ResolvableType; when
 * a proxy hides it, the AOP target class is used instead. Listeners can be removed one at a time,
 * all at once, or by the class loader that defined them.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.logging.Logger;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.aop.support.AopUtils;
import org.springframework.core.ResolvableType;

public class ApplicationEventManagerImpl implements ApplicationEventManager
{
	private static Logger log = Logger.getLogger(ApplicationEventManagerImpl.class);
	/**
	 * Adding an equal listener twice keeps one entry, so it is called once per event.
	 */
	private final Set<ApplicationListener<?>> applicationListeners = new LinkedHashSet<ApplicationListener<?>>();

	@Override
	public void addApplicationListener(ApplicationListener<?> listener)
	{
		log.debug(String.format("添加事件监听器%s", listener.getClass().getName()));
		applicationListeners.add(listener);
	}

	@Override
	public void removeApplicationListener(ApplicationListener<?> listener)
	{
		log.debug(String.format("移除事件监听器%s", listener.getClass().getName()));
		applicationListeners.remove(listener);
	}

	@Override
	public void removeApplicationListeners(ClassLoader classLoader)
	{
		// Removing through the iterator avoids ConcurrentModificationException during the scan; a
		// listener matches when its class was defined by that exact loader instance.
		Iterator<ApplicationListener<?>> iterator = applicationListeners.iterator();
		while (iterator.hasNext())
		{
			ApplicationListener<?> applicationListener = iterator.next();
			if (applicationListener.getClass().getClassLoader() == classLoader)
			{
				log.debug(String.format("移除事件监听器%s", applicationListener.getClass().getName()));
				iterator.remove();
			}
		}
	}

	@Override
	public void removeAllListeners()
	{
		log.debug("移除所有事件监听器");
		applicationListeners.clear();
	}

	@Override
	public void publishEvent(ApplicationEvent event)
	{
		// An exception thrown by a listener propagates from here, and the listeners after it are
		// not called.
		for (ApplicationListener applicationListener : applicationListeners)
		{
			if (supportsEvent(applicationListener, event))
			{
				invokeListener(applicationListener, event);
			}
		}
	}

	private void invokeListener(ApplicationListener listener, ApplicationEvent event)
	{
		log.debug(String.format("执行%s事件监听器%s", event.getClass().getName(), listener.getClass().getName()));
		listener.onApplicationEvent(event);
	}

	/**
	 * 判断ApplicationListener是否支持当前发布的ApplicationEvent事件
	 * 
	 * @param listener
	 * @param event
	 * @return
	 */
	@SuppressWarnings({ "rawtypes" })
	private boolean supportsEvent(ApplicationListener<?> listener, ApplicationEvent event)
	{
		ResolvableType declaredEventType = resolveDeclaredEventType(listener.getClass());
		// A missing type, or one as broad as ApplicationEvent, may come from a proxy class, so the
		// type is re-read from the target class, but only when the listener really is proxied.
		if (declaredEventType == null || declaredEventType.isAssignableFrom(ResolvableType.forClass(ApplicationEvent.class)))
		{
			Class<?> targetClass = AopUtils.getTargetClass(listener);
			if (targetClass != listener.getClass())
			{
				declaredEventType = resolveDeclaredEventType(targetClass);
			}
		}
		// Null means a raw listener, which accepts every event. Example: ApplicationListener<E>
		// with E extending ApplicationEvent receives E and its subclasses, but no other events.
		return declaredEventType == null || declaredEventType.isAssignableFrom(ResolvableType.forInstance(event));
	}

	/**
	 * 返回listenerType所实现的ApplicationListener声明的事件类型（第一个泛型参数），
	 * 未声明泛型时返回null
	 * 
	 * @param listenerType
	 * @return
	 */
	@SuppressWarnings({ "rawtypes" })
	private static ResolvableType resolveDeclaredEventType(Class<?> listenerType)
	{
		//从listenerType中求的ApplicationListener.class的具体实现
		ResolvableType resolvableType = ResolvableType.forClass(listenerType).as(ApplicationListener.class);
		if (resolvableType != null && resolvableType.hasGenerics())
		{
			// With no indexes, getGeneric returns the first type argument, which is the event
			// type.
			return resolvableType.getGeneric(new int[0]);
		}
		else
		{
			return null;
		}
	}

}
