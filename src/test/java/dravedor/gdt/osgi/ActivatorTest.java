/*
 * Starts the plug-in's Activator as Eclipse would, against a copy of dravedor/ with an embedded
 * Eclipse host in its Eclipse directory. The RMI port in conf/environment.cfg is changed to 18201.
 * After start, the test checks the temp directories, the startup log, the base path and g3.dir,
 * the registered designer objects and the code object bound in the RMI registry, then stops the
 * activator. The finally blocks undo process-wide state changed by start: the RMI binding and
 * export, the log4j configuration, the host, the executor threads, and the temp settings saved at
 * the beginning.
 */
package dravedor.gdt.osgi;

import dravedor.gdt.EclipseHost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.rmi.CodeOperation;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.core.IDEProjectManager;

import info.dravedor.cfg.Configuration;
import info.dravedor.listener.JavaPluginContextListener;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.LogManager;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/**
 * 插件启动：Eclipse安装在dravedor/的副本的Eclipse目录下（以内嵌的Equinox代替Eclipse），JDT UI已启动，
 * Eclipse以BundleContext调用Activator.start：临时目录与日志建在安装目录旁，读入conf/environment.cfg，
 * 登记设计器对象，按配置的端口建RMI注册表并绑定code对象。
 */
class ActivatorTest {

	@TempDir
	Path tmp;

	@Test
	void startSetsUpTheDravedorDirAndBindsTheRMIObject() throws Exception {
		// Both temp settings are saved first so the final cleanup can put them back.
		String tmpDir = System.getProperty("java.io.tmpdir");
		File tempDirectory = FileUtils.getTempDirectory();
		File dravedorDir = tmp.resolve("dravedor").toFile();
		org.apache.commons.io.FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		File cfg = new File(dravedorDir, "conf/environment.cfg");
		// The port changes only if the copied cfg contains exactly rmi.port=1099. Otherwise the
		// lookup on 18201 fails.
		org.apache.commons.io.FileUtils.write(cfg, org.apache.commons.io.FileUtils.readFileToString(cfg, StandardCharsets.UTF_8)
				.replace("rmi.port=1099", "rmi.port=18201"), StandardCharsets.UTF_8);
		EclipseHost eclipse = new EclipseHost(new File(dravedorDir, "Eclipse"), tmp.resolve("configuration"));
		// JDT UI（插件的首选项所在）先于本插件启动
		PluginExample.startJDTUI(new PreferenceStore());
		// Every BundleContext call on this proxy returns null.
		BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> null);
		Activator activator = new Activator();
		try {
			activator.start(context);

			File eclipseDir = new File(dravedorDir, "Eclipse").getCanonicalFile();
			// Paths are compared in canonical form so relative or linked spellings of the same
			// directory match.
			assertEquals(new File(eclipseDir, "temp"), new File(System.getProperty("java.io.tmpdir")).getCanonicalFile());
			assertEquals(new File(eclipseDir, "temp/JDT"), FileUtils.getTempDirectory().getCanonicalFile());
			assertTrue(FileUtils.getTempDirectory().isDirectory());
			String log = org.apache.commons.io.FileUtils.readFileToString(new File(eclipseDir, "logs/JavaPlugin.log"), StandardCharsets.UTF_8);
			assertTrue(log.contains("启动成功"), log);
			assertEquals(dravedorDir.getCanonicalFile(), Configuration.getBasePath().getCanonicalFile());
			assertEquals(dravedorDir.getCanonicalFile(), new File(System.getProperty("g3.dir")).getCanonicalFile());
			assertTrue(ObjectContainer.getInstance(IDEProjectManager.class) != null);
			assertEquals("sys", ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName());
			Registry registry = LocateRegistry.getRegistry("127.0.0.1", 18201);
			assertTrue(registry.lookup("code") instanceof CodeOperation);
			activator.stop(context);
		} finally {
			try {
				// Unbinds the name and force-unexports the remote object held in
				// JavaPluginContextListener's static operation field.
				LocateRegistry.getRegistry("127.0.0.1", 18201).unbind("code");
				Field operation = JavaPluginContextListener.class.getDeclaredField("operation");
				operation.setAccessible(true);
				UnicastRemoteObject.unexportObject((CodeOperation) operation.get(null), true);
			} finally {
				// The inner finally still resets logging, closes the host and restores the temp
				// settings if the RMI cleanup throws.
				LogManager.resetConfiguration();
				eclipse.close();
				// 插件的stop不停线程池（Eclipse退出时随JVM结束）
				ExecutorServiceUtils.shutdown();
				FileUtils.setTempDirectory(tempDirectory);
				System.setProperty("java.io.tmpdir", tmpDir);
			}
		}
	}
}
