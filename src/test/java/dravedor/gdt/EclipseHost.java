/*
 * Starts an embedded Equinox whose install area is the given Eclipse directory and whose
 * configuration area is the given path, then starts the runtime platform on its bundle context.
 * close shuts Equinox down and resets the global state, so a later test starts fresh.
 */
package dravedor.gdt;

import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * 测试的辅助：以内嵌的Equinox代替Eclipse，安装目录为给定的Eclipse目录（插件由此找到Dravedor目录）；
 * close关闭Equinox、清空ObjectContainer并恢复g3.dir。
 */
public final class EclipseHost implements AutoCloseable {

	/**
	 * Read at construction, so close can restore the value or clear the property if it was unset.
	 */
	private final String g3Dir = System.getProperty("g3.dir");

	public EclipseHost(File eclipseDir, Path configurationArea) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.install.area", eclipseDir.toURI().toString());
		properties.put("osgi.configuration.area", configurationArea.toString());
		EclipseStarter.setInitialProperties(properties);
		InternalPlatform.getDefault().start(EclipseStarter.startup(new String[0], null));
	}

	@Override
	public void close() throws Exception {
		EclipseStarter.shutdown();
		ObjectContainer.clear(ObjectContainer.class.getName());
		if (g3Dir == null) {
			System.clearProperty("g3.dir");
		} else {
			System.setProperty("g3.dir", g3Dir);
		}
	}
}
