/*
 * Starts and stops the ERP server inside a servlet container. start runs a fixed sequence: reset a
 * working directory under the system temp dir, start the thread pool, register container objects,
 * load GOT and binary modules, set the current layer's class loader, run module init, start web
 * MVC, record the started state, then notify listeners. Later steps look objects up in
 * ObjectContainer, so they come after the registration calls. stop notifies listeners first, tears
 * modules down in roughly the reverse order and shuts the thread pool even when a step fails.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.spring.WebMvcManager;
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

/**
 * ERP服务启动类。
 */
public class ERPServer {
    
    /** 日志记录器 */
    private static Logger log = Logger.getLogger(ERPServer.class);
    
    /**
     * Returns true on success; any Exception on the way is wrapped in an ERPException and thrown,
     * so false is never returned.
     */
    public static boolean start(ServletContext servletContext) {
        
        log.info("DravedorERP开始启动...");
        
        try {
            //初始化工作目录
            File tempDir = new File(System.getProperty("java.io.tmpdir"), "DravedorERP");
            try {
                // Leftovers from an earlier run are deleted so each start begins with an empty
                // working directory.
                if (tempDir.exists()) {
                    FileUtils.deleteDirectory(tempDir);
                }
            } catch (IOException e) {
                // If the delete fails, a directory named by a random UUID under the temp root is
                // used instead and a warning is logged.
                File newTempDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
                log.warn(String.format("创建工作目录%s出现错误，临时重定向工作目录位置%s", tempDir.getAbsolutePath(),
                        newTempDir.getAbsolutePath()), e);
                tempDir = newTempDir;
            }
            // Recreates the deleted directory, or makes the fallback one, before FileUtils is
            // pointed at it.
            tempDir.mkdirs();
            FileUtils.setTempDirectory(tempDir);
            
            //初始化线程池
            ExecutorServiceUtils.initialize();
            
            //初始化ServletContextManager
            ObjectContainer.registerInstance(ServletContextManager.class, new ServletContextManagerImpl(servletContext));
            
            //注册框架对象容器对象
            FrameworkManager.registerObjects();
            //注册ERPServer容器对象
            ERPServerManager.registerObjects();
            //注册GOT加载对象
            GOTModelManager.registerObjects();
            
            //1. 初始化got
            log.info("GOT loading...");
            // GOT is initialized and binary modules loaded before any layer is set up.
            ObjectContainer.getInstance(GOTManager.class).initialize();
            //2. 加载二进制模块
            ObjectContainer.getInstance(DravedorBinaryLoader.class).loadBinarys();
            
            //注册层级管理器
            ObjectContainer.registerInstance(LayerManager.class, new LayerManagerImpl());
            // LayerManager was registered on the line above, so this lookup finds it; the current
            // layer's name then selects its class loader.
            Layer currentLayer = ObjectContainer.getInstance(LayerManager.class).getCurrentLayer();
            // That loader becomes this thread's context class loader before layer objects are
            // registered and modules initialized, so those steps run with it.
            LayerClassLoader currentLayerClassLoader = ObjectContainer.getInstance(
                    ClassLoaderManager.class).getLayerClassLoader(currentLayer.getLayerName());
            //设置当前线程类加载器为当前层的类加载器
            Thread.currentThread().setContextClassLoader(currentLayerClassLoader);
            
            //注册层级上对象容器对象
            ObjectContainer.getInstance(LayerManager.class).registerObjects();
            
            //初始化框架及服务器模块
            FrameworkManager.init();
            // Framework init precedes server init, then GOT model init and web MVC, the same order
            // as the registrations above.
            ERPServerManager.init();
            
            //初始化GOT对象
            GOTModelManager.init();
            
            WebMvcManager.initialize();
            
            //更新服务器运行状态
            ServerStat.getStat().setStarted(true);
            // The start time is recorded before logSeverStart, which reads it back from
            // ServerStat.
            ServerStat.getStat().setServerStartedTime(new Date(System.currentTimeMillis()));
            
            logSeverStart();
            
            // Listeners are told only after the state is marked started; an exception from one
            // skips the rest and fails the start.
            ServerListenerManager serverListenerManager =  ObjectContainer.getInstance(ServerListenerManager.class);
            for (ServerListener listener : serverListenerManager.getListeners()) {
                listener.serverStarted();
            }
            
            log.info("DravedorERP启动成功!");
            System.gc();
            
            return true;
        } catch (Exception e) {
            throw new ERPException("启动过程出现异常", e);
        }
    }
    
    /**
     * 本次启动的标识，即服务器运行状态的标识。
     */
    public static String getStartId() {
        return ServerStat.getStat().getServerStatId();
    }
    
    /** 记录服务器启动信息 */
    private static void logSeverStart() {
        // Boolean.valueOf gives false when the property is missing or is anything other than
        // "true" ignoring case.
        boolean isWebDynamic = Boolean.valueOf(ObjectContainer
                .getInstance(DravedorEnvironment.class).getConfiguration()
                .getSection("general-configuration").getProperty("dravedor.framework.core.web_dynamic"));       
        
        String iPAddress;
        String hostName;
        try {
            InetAddress ia = InetAddress.getLocalHost();
            iPAddress = ia.getHostAddress();
            hostName = ia.getHostName();
        } catch (UnknownHostException e) {
            iPAddress = "unknown host";
            hostName = "unknown host";
        }
        Properties props = System.getProperties();
        // Joins os.name and os.version with a slash, e.g. values Linux and 5.4 give Linux/5.4.
        String operationSystem = props.getProperty("os.name") + "/" + props.getProperty("os.version");
        Log.logServerStart(ServerStat.getStat().getServerStatId(), FrameworkVersion.getInstance().getVersion(),
                FrameworkEnvironment.isDebug(), isWebDynamic, ServerStat.getStat().getServerStartedTime(), 
                iPAddress, hostName, operationSystem, "");
    }
    
    /**
     * Unlike start, failures here are not wrapped; they propagate after the finally block has shut
     * the thread pool.
     */
    public static void stop() {
        try {
            ServerListenerManager serverListenerManager =  ObjectContainer.getInstance(ServerListenerManager.class);
            for (ServerListener listener : serverListenerManager.getListeners()) {
                // Listeners hear serverStopping before any teardown call below.
                listener.serverStopping();
            }
            WebMvcManager.destroy();
            
            // Layers go before the GOT, server and framework modules, roughly the reverse of their
            // setup order.
            ObjectContainer.getInstance(LayerManager.class).destroyLayers();
            //销毁GOT对象
            GOTModelManager.destroyModel();
            //系统模块销毁
            ERPServerManager.destroy();
            //框架销毁
            FrameworkManager.destroy();
        } finally {
            //关闭线程池
            ExecutorServiceUtils.shutdown();
        }

        // Reached only when every teardown step returned normally; after an exception the pool is
        // still shut but nothing is logged here.
        log.info("DravedorERP关闭");
    }

}
