/*
 * Starts and stops the server in a fixed order. Start resets a temporary working directory and
 * starts the executors, then registers base services in ObjectContainer. It registers all managers
 * before initialising any of them, and loads GOT and binaries in between. The current layer's
 * class loader becomes the thread context loader before layer objects are registered and
 * initialised. The server is then marked started, logged, and announced with a ServerStartedEvent.
 * Stop tears things down in roughly the reverse order and always shuts down the executors.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.spring.WebManager;
import dravedor.erp.framework.spring.WebManagerImpl;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTModelManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletContext;

public class ERPServer {

  private static Logger log = Logger.getLogger(ERPServer.class);

  public static boolean start(ServletContext servletContext) {
    log.info("DravedorERP开始启动...");
    try {

      // The working directory under java.io.tmpdir is wiped on every start. If deleting it fails,
      // a new directory named by a random UUID is used instead.
      File tempDir = new File(System.getProperty("java.io.tmpdir"), "DravedorERP");
      try {
        if (tempDir.exists()) {
          FileUtils.deleteDirectory(tempDir);
        }
      } catch (IOException e) {
        // 删除失败时使用随机目录代替
        File newTempDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        log.warn(String.format("创建工作目录%s出现错误，临时重定向工作目录位置%s", tempDir.getAbsolutePath(),
            newTempDir.getAbsolutePath()), e);
        tempDir = newTempDir;
      }
      // Whichever directory was chosen is created here and then handed to FileUtils as the shared
      // temporary directory.
      tempDir.mkdirs();
      FileUtils.setTempDirectory(tempDir);

      // Shut down only in stop, in its finally block.
      ExecutorServiceUtils.initialize();

      // 初始化基础容器
      ObjectContainer.registerInstance(ServletContextManager.class,
          new ServletContextManagerImpl(servletContext));
      ObjectContainer.registerInstance(WebManager.class, new WebManagerImpl());
      
      // 初始化框架层
      FrameworkManager.registerObjects();

      // Every manager registers its objects before any init call below runs, so init code can look
      // up objects that other managers registered.
      ERPServerManager.registerObjects();

      GOTModelManager.registerObjects();

      log.info("GOT loading...");
      // GOT loading and binary loading run after all registrations and before the LayerManager is
      // registered.
      ObjectContainer.getInstance(GOTManager.class).initialize();
      
      ObjectContainer.getInstance(DravedorBinaryLoader.class).loadBinarys();

      ObjectContainer.registerInstance(LayerManager.class, new LayerManagerImpl());

      Layer currentLayer = ObjectContainer.getInstance(LayerManager.class).getCurrentLayer();
      LayerClassLoader currentLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
          .getLayerClassLoader(currentLayer.getLayerName());
      // Set before the layer objects are registered and before the init calls, so code they run
      // that uses the thread context loader sees the current layer's classes. This affects only
      // the starting thread.
      Thread.currentThread().setContextClassLoader(currentLayerClassLoader);

      ObjectContainer.getInstance(LayerManager.class).registerObjects();

      FrameworkManager.init();
      ERPServerManager.init();

      GOTModelManager.init();

      ObjectContainer.getInstance(WebManager.class).initialize();

      // Recorded after web initialisation; logSeverStart reads the start time, so it must come
      // after this.
      ServerStat.getStat().setStarted(true);
      ServerStat.getStat().setServerStartedTime(new Date(System.currentTimeMillis()));

      logSeverStart();

      ApplicationEventHelper.publishEvent(new ServerStartedEvent());

      log.info("DravedorERP启动成功!");
      System.gc();
      return true;
    } catch (Exception e) {
     // Every failure is wrapped and rethrown, so start either returns true or throws; it never
     // returns false.
     throw new ERPException("启动过程出现异常", e);
    }
  }

  private static void logSeverStart() {
    // Boolean.valueOf yields true only for "true", ignoring case; a missing property gives false.
    boolean isWebDynamic = Boolean.valueOf(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
        .getSection("general-configuration").getProperty("dravedor.framework.core.web_dynamic"));

    String iPAddress, hostName;
    try {
      // A failed host lookup does not stop the start log; both values become "unknown host".
      InetAddress ia = InetAddress.getLocalHost();
      iPAddress = ia.getHostAddress();
      hostName = ia.getHostName();
    } catch (UnknownHostException e) {
      iPAddress = "unknown host";
      hostName = "unknown host";
    }
    Properties props = System.getProperties();
    // String.valueOf turns a missing os.name into "null" instead of failing.
    String operationSystem = new StringBuilder(String.valueOf(props.getProperty("os.name"))).append("/")
        .append(props.getProperty("os.version")).toString();
    Log.logServerStart(ServerStat.getStat().getServerStatId(), FrameworkVersion.getInstance().getVersion(),
        FrameworkEnvironment.isDebug(), isWebDynamic, ServerStat.getStat().getServerStartedTime(), iPAddress, hostName,
        operationSystem, "");
  }

  public static void stop() {
    // The web layer is torn down first, before listeners are told the server is stopping.
    ObjectContainer.getInstance(WebManager.class).destroy();
    try {
      for (ServerListener listener : ObjectContainer.getInstance(ServerListenerManager.class).getListeners()) {
        listener.serverStopping();
      }
      ObjectContainer.getInstance(LayerManager.class).destroyLayers();
      GOTModelManager.destroyModel();
      ERPServerManager.destroy();
      FrameworkManager.destroy();
    } finally {
      ExecutorServiceUtils.shutdown();
    }
    log.info("DravedorERP关闭");
  }

}
