/*
 * OSGi bundle activator that passes start and stop to one JavaPluginContextListener, created with
 * the activator, so both calls reach the same instance.
 */
package dravedor.gdt.osgi;

import info.dravedor.listener.JavaPluginContextListener;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * 插件的启动与停止交给JavaPluginContextListener
 */
public class Activator implements BundleActivator {

	private final JavaPluginContextListener listener = new JavaPluginContextListener();

	@Override
	public void start(BundleContext context) throws Exception {
		listener.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		listener.stop(context);
	}
}
