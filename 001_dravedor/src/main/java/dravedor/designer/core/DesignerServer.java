/*
 * Starts, reloads and stops the designer through static synchronized methods that share one status
 * string. start checks the directory, sets g3.dir, loads conf/environment.cfg, prepares a fresh
 * temp directory, starts the thread pool, registers container objects and then calls loadGOT.
 * loadGOT moves status from notStarted through starting to either started or error. reloadGOT
 * re-initialises the GOT manager on a new thread pool. stop shuts the services down and resets
 * status to notStarted.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.designer.reference.RefEntityReferenceUniformityHelp;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.framework.util.FileUtils;

import info.dravedor.cfg.Configuration;
import info.dravedor.got.database.Database;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Designer启动类
 */
public class DesignerServer {

    private static Logger log = Logger.getLogger(DesignerServer.class);

    /**
     * 启动状态：notStarted、starting、started、error
     */
    public static String status = "notStarted";

    /**
     * Arrays.asList gives a fixed-size list, so callers can set elements but add or remove throws
     * UnsupportedOperationException.
     */
    public static Collection<String> db_ignoreRegexs = Arrays.asList("act_.*", "ACT_.*");

    /**
     * 启动Designer服务端
     */
    public synchronized static void start(File dravedorDir) {
        // This check runs before any global state changes, so a bad path leaves system properties
        // and configuration untouched.
        if (!dravedorDir.isDirectory() || !dravedorDir.exists()) {
            throw new ERPException("无效的GongqiDir目录：" + dravedorDir.getAbsolutePath());
        }
        System.setProperty("g3.dir", dravedorDir.getAbsolutePath());
        Configuration.initConfiguration(new File(dravedorDir, "conf/environment.cfg"));

        //初始化临时目录
        File tempDir = new File(System.getProperty("java.io.tmpdir"), "DravedorDesigner");
        try {
            // A leftover directory is removed so each start begins empty. If deletion fails, a
            // UUID-named directory under java.io.tmpdir is used instead, so startup continues.
            if (tempDir.exists()) {
                FileUtils.deleteDirectory(tempDir);
            }
        } catch (IOException e) {
            log.warn(String.format("删除临时目录出现错误：%s", tempDir.getAbsolutePath()), e);
            tempDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            log.warn("临时目录由于删除错误，本次运行临时工作目录设置为：" + tempDir.getAbsolutePath());
        }
        tempDir.mkdirs();
        FileUtils.setTempDirectory(tempDir);

        //启动线程池
        ExecutorServiceUtils.initialize();
        //注册容器对象
        DesignerManager.registerObjects();
        //加载Resolver及GOT模型
        loadGOT();
    }

    /**
     * Once status is started, repeated calls do nothing. The states starting and error, and any
     * unknown value, are refused with WARN. After a failed load, stop resets status so that start
     * can succeed again.
     */
    private synchronized static void loadGOT() {
        if (status.equals("starting")) {
            throw new ERPException(ERPExceptionType.WARN, "GOT正在加载中，不能重复加载");
        } else if (status.equals("started")) {
            return;
        } else if (status.equals("error")) {
            throw new ERPException(ERPExceptionType.WARN, "之前加载GOT出错，不能重复加载");
        } else if (!status.equals("notStarted")) {
            throw new ERPException(ERPExceptionType.WARN, "状态不正确：" + status);
        }
        status = "starting";
        try {
            //加载Resolvers
            log.info("Resolver loading...");
            Resolver.load();
            //GOTModel初始化
            log.info("GOTModel initialize...");
            ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).initialize();
            log.info("GOT模型初始化完成");
            status = "started";
        } catch (Throwable e) {
            log.error("DravedorDesigner启动出错", e);
            status = "error";
            throw new ERPException(e);
        } finally {
            System.gc();
        }
    }

    //检查GOT模型中对象引用的一致性
    private static void checkRef() {
        RefEntityReferenceUniformityHelp.checkAll();
    }

    /**
     * Does not check status. The database and GOT manager are taken from the container and shut
     * down before the container is cleared.
     */
    public synchronized static void stop() {
        //关闭数据库连接
        ((Database) ObjectContainer.getInstance(Database.class)).close();
        //销毁GOTModel缓存
        ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).destroy();
        //清空ObjectContainer实例Cache
        ObjectContainer.clear(ObjectContainer.class.getName());
        //停止线程池
        ExecutorServiceUtils.shutdown();
        status = "notStarted";
        log.info("DravedorDesigner关闭");
    }

    /**
     * 重新加载GOT
     */
    public synchronized static void reloadGOT() {
        if (status.equals("starting")) {
            throw new ERPException(ERPExceptionType.WARN, "GOT正在加载中，不能重复加载");
        } else if (status.equals("error")) {
            throw new ERPException(ERPExceptionType.WARN, "之前加载GOT出错，不能重复加载");
        } else if (status.equals("started") || status.equals("notStarted")) {
            status = "notStarted";
        } else {
            throw new ERPException(ERPExceptionType.WARN, "状态不正确：" + status);
        }
        // Exceptions from shutdown are ignored, so a fresh pool is always initialised next.
        try {
            ExecutorServiceUtils.shutdown();
        } catch (Exception e) {
        }
        ExecutorServiceUtils.initialize();
        status = "starting";
        try {
            log.info("GOT重新加载loading...");
            ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).initialize();

            //对GOT对象引用一致性进行检查
            if (!((GOTManager) ObjectContainer.getInstance(GOTManager.class)).isSafeMode()) {
                checkRef();
            }

            if (((GOTManager) ObjectContainer.getInstance(GOTManager.class)).isSafeMode()) {
                log.info("G0T重新加载完成，但存在问题，以[安全模式]启动!!!");
            } else {
                log.info("GOT重新加载完成!!!");
            }
            status = "started";
        } catch (Throwable e) {
            log.error("GOT重新加载出错", e);
            status = "error";
            throw new ERPException(ERPExceptionType.WARN, e);
        }
    }
}
