/*
 * Starts the plugin's runtime when the bundle starts, in a fixed order. It prepares a scratch
 * directory, configures log4j, loads configuration, registers GDT types, starts the monitor,
 * initialises Velocity, and then publishes a CodeOperationImpl over RMI. A timer then checks every
 * ten seconds that the RMI binding can still be looked up, and rebinds it when repeated lookups
 * fail. Any Throwable from start is logged and shown in an error dialog instead of being rethrown.
 * stop only cancels the timer; it leaves the registry and the binding in place.
 */
package info.dravedor.listener;

import core.util.file.FileUtil;

import dravedor.designer.rmi.CodeOperation;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.core.GDTManager;

import info.dravedor.cfg.Configuration;
import info.dravedor.file.monitor.MonitorController;
import info.dravedor.rmi.CodeOperationImpl;
import info.dravedor.util.PluginUtil;

import java.io.File;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleContext;

public class JavaPluginContextListener {
	
	private static Logger log = Logger.getLogger(JavaPluginContextListener.class);
	
	/**
	 * Holds the most recently exported remote object; each call to initializedRMI replaces it.
	 */
	private static CodeOperation operation;
	
	/**
	 * Set in start, cancelled and cleared in stop; null before start and after stop.
	 */
	private Timer rmiTimer;

	public void start(BundleContext context) throws Exception { 
		try{
			//临时目录
			File tempDir = new File(PluginUtil.getBasePath(),"Eclipse/temp");
			// Redirects java.io.tmpdir for the whole JVM, so any later code that reads that
			// property uses <basePath>/Eclipse/temp.
			System.setProperty("java.io.tmpdir", tempDir.getAbsolutePath());
			File jdtTempDir = new File(tempDir,"JDT");
			try{
				// Clears the leftover JDT scratch directory; if it still exists after the delete,
				// a fresh UUID-named sibling is used so the run starts with an empty directory.
				if(jdtTempDir.exists()){
					FileUtil.deleteDirectory(jdtTempDir);
				}
				if(jdtTempDir.exists()){
					jdtTempDir = new File(tempDir,UUID.randomUUID().toString());
				}
			}catch (Exception e) {
				log.warn(String.format("清理临时目录异常：%s",jdtTempDir),e);
				// Deletion threw, so the same UUID fallback is taken.
				jdtTempDir = new File(tempDir,UUID.randomUUID().toString());
			}finally{
				// Runs whichever branch chose the directory, so it exists before it is handed to
				// FileUtils.
				if(jdtTempDir.exists()==false){
					jdtTempDir.mkdirs();
				}
			}
			FileUtils.setTempDirectory(jdtTempDir);
			ExecutorServiceUtils.initialize();
			
			//日志初始化
			Properties logConfig = new Properties();
			// Debug runs log category and message to the console; other runs log level, category
			// and timestamp to a daily rolling UTF-8 file under Eclipse/logs. Both keep the root
			// logger at debug and differ only in per-package levels.
			if(PluginUtil.isDebug()){//在开发环境中将日志输出到控制台
				logConfig.put("log4j.rootLogger", "debug, console");
				logConfig.put("log4j.logger.dravedor.erp.framework.core","info");
				logConfig.put("log4j.logger.org.springframework.jdbc.datasource.DataSourceUtils","warn");
				logConfig.put("log4j.logger.org.springframework.jdbc.core.StatementCreatorUtils","warn");
				/*将日志记录到控制台*/
				logConfig.put("log4j.appender.console","org.apache.log4j.ConsoleAppender");
				logConfig.put("log4j.appender.console.layout","org.apache.log4j.PatternLayout");
				logConfig.put("log4j.appender.console.layout.ConversionPattern","%c %m%n");
			}else{
				logConfig.put("log4j.rootLogger", "debug, file");
				logConfig.put("log4j.logger.dravedor.erp.framework.core","warn");
				logConfig.put("log4j.logger.com.mchange","debug");
				logConfig.put("log4j.logger.org.springframework.jdbc.datasource.DataSourceUtils","debug");
				logConfig.put("log4j.logger.org.springframework.jdbc.core.StatementCreatorUtils","debug");
				/*把日志记录到一个文件*/
				logConfig.put("log4j.appender.file","org.apache.log4j.DailyRollingFileAppender");
				logConfig.put("log4j.appender.file.File",new File(PluginUtil.getBasePath(),"Eclipse/logs/JavaPlugin.log").getAbsolutePath());
				logConfig.put("log4j.appender.file.Append","true");
				logConfig.put("log4j.appender.file.Encoding","UTF-8");
				logConfig.put("log4j.appender.file.layout","org.apache.log4j.PatternLayout");
				logConfig.put("log4j.appender.file.layout.ConversionPattern","%p %c %-d{yyyy-MM-dd HH:mm:ss} %m%n");
			}
			// Applied only here, so the warning logged while cleaning the temp directory is
			// emitted before this configuration takes effect.
			PropertyConfigurator.configure(logConfig);
			
			/*配置初始化*/
			Configuration.initConfiguration(new File(PluginUtil.getBasePath(),"conf/environment.cfg"));
			
			log.debug("DravedorDir："+Configuration.getBasePath());
			/*注册GDT类型*/
			GDTManager.registerObjects();
			ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
			MonitorController.startMf();
			
			//初始化模板引擎
			Properties properties = new Properties();
			// Templates are resolved from the classpath, with UTF-8 for reading templates and
			// writing output.
			properties.put("file.resource.loader.class", ClasspathResourceLoader.class.getName());
			properties.put("ISO-8859-1", "UTF-8");
			properties.put("input.encoding", "UTF-8"); 
	        properties.put("output.encoding", "UTF-8");
			Velocity.init(properties);
			
			/*初始化远程对象*/
			initializedRMI();
			
			//定时检测RMI对象是否有效
			rmiTimer = new Timer("RMI");
			// First runs 10 s after start and then every 10 s, on the timer's own thread.
			rmiTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try{
						int errCount = 0;
						// Allows up to four lookups; a success breaks out early. Four failures
						// leave errCount at 4, which triggers the rebind below.
						while(errCount <= 3){
							try {
								String baseURI = new StringBuilder("rmi://").append(Configuration.getRMIHost()).append(":").append(Configuration.getRMIPort()).toString();
								Naming.lookup(baseURI + "/code");
								break;
							} catch (Exception e) {
								errCount ++;
							}
						}
						if(errCount > 3){
							initializedRMI();
						}
					}catch (Exception e) {
						log.error("RMI初始化异常",e);
					}
				}
			}, 10 * 1000, 10 * 1000);
			log.info("启动成功");
		}catch (Throwable e) {
			log.error("JavaPlugin启动失败",e);
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "提醒", "插件启动失败：【"+e.getMessage()+"】");
		}
	}
	
	private void initializedRMI() throws Exception{
		log.info("初始化远程对象");
		// Makes exported stubs advertise the configured host.
		System.setProperty("java.rmi.server.hostname", Configuration.getRMIHost());
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			// Uses the plugin's own loader during registry creation and binding; the finally block
			// restores the caller's loader even when binding fails.
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			/*取得远程对象*/
			String port = Configuration.getRMIPort();
			String baseURI = new StringBuilder("rmi://").append(Configuration.getRMIHost()).append(":").append(port).toString();
			try {
				LocateRegistry.createRegistry(Integer.parseInt(port));
			} catch (ExportException e) {
				log.debug("RMI registry already exported on port " + port);
			}
			operation = new CodeOperationImpl();
			// rebind replaces any earlier binding under the same name, so repeated calls from the
			// timer do not fail.
			Naming.rebind(baseURI+"/code", operation);
		}finally{
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}
	}
	
	public void stop(BundleContext context) throws Exception {
		if(rmiTimer != null){
			rmiTimer.cancel();
			rmiTimer = null;
		}
	}
}
