/*
 * Singleton that publishes plugin notifications as OSGi events through EventAdmin. It looks up the
 * bundle context and the service again on each call and caches neither.
 */
package dravedor.gdt.osgi;

import java.util.Collections;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * 插件对外的通知：经OSGi事件服务（EventAdmin）发出事件，其他插件以EventHandler订阅主题dravedor/gdt/*
 */
public class JDTService {

	/** 事件主题前缀，例如LayerChange的主题为dravedor/gdt/LayerChange */
	private static final String TOPIC_PREFIX = "dravedor/gdt/";

	private static final JDTService instance = new JDTService();

	private JDTService() {
	}

	public static JDTService getInstance() {
		return instance;
	}

	/**
	 * 异步发出事件；插件不在OSGi中运行或没有事件服务时，无人可通知
	 */
	public void notifyListeners(String event) {
		Bundle bundle = FrameworkUtil.getBundle(JDTService.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context == null) {
			return;
		}
		ServiceReference<EventAdmin> reference = context.getServiceReference(EventAdmin.class);
		if (reference == null) {
			return;
		}
		try {
			EventAdmin eventAdmin = context.getService(reference);
			if (eventAdmin != null) {
				// postEvent delivers asynchronously. The event carries no properties, so
				// subscribers learn only the topic.
				eventAdmin.postEvent(new Event(TOPIC_PREFIX + event, Collections.<String, Object>emptyMap()));
			}
		} finally {
			// ungetService runs in finally, so the reference taken by getService is released even
			// if posting throws.
			context.ungetService(reference);
		}
	}
}
