/*
 * Wires the server-side services of the ERP framework and runs its start and stop steps.
 * registerObjects builds the business-log appender chain and hooks one multi-data-area appender
 * into the log chain and the server and data-area listener managers. It then registers session,
 * task, upload and class-locator services, and finally per-data-area objects chosen by the session
 * settings. init pins the JVM time zone, fills CommandHelper's name-to-type table, initializes the
 * database layer and schedules the session and license check tasks. destroy closes the database
 * layer and, in Redis mode, the Redis session store.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DatabaseManager;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorStatelessSessionFactoryImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.license.LicenseReloadTask;
import dravedor.erp.framework.logging.BizLogAppenderChain;
import dravedor.erp.framework.logging.BizLogAppenderChainImpl;
import dravedor.erp.framework.logging.Log4jBizLogAppenderImpl;
import dravedor.erp.framework.logging.Log4jMultiDataAreaBizLogAppenderImpl;
import dravedor.erp.framework.logging.LogServerListenerImpl;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.message.MessageObject;
import dravedor.erp.framework.security.H5SessionManagerImpl;
import dravedor.erp.framework.security.RedisSessionManager;
import dravedor.erp.framework.security.SessionCheckTask;
import dravedor.erp.framework.security.SessionListenerManager;
import dravedor.erp.framework.security.SessionListenerManagerImpl;
import dravedor.erp.framework.security.SessionManagerType;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.services.TaskService;
import dravedor.erp.framework.services.TaskServiceImpl;
import dravedor.erp.framework.task.TaskFactory;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.framework.task.TaskManagerImpl;
import dravedor.erp.framework.task.TaskScope;
import dravedor.erp.framework.tools.io.FileUpLoadManager;
import dravedor.erp.framework.tools.io.FileUpLoadManagerImpl;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Package-private with static members only, so its phases can be called only from classes in this
 * package.
 */
class ERPServerManager {
	private static Logger log = Logger.getLogger(ERPServerManager.class);

	/**
	 * The DataAreaListenerManager and ServerListenerManager used below are not registered here, so
	 * FrameworkManager.registerObjects must run before this method.
	 */
	public static void registerObjects() {
		// BizLogAppender函数链
		ObjectContainer.registerInstance(BizLogAppenderChain.class, new BizLogAppenderChainImpl());
		// The chain is registered first and then fetched back from the container, so the appender
		// goes into the instance just registered.
		ObjectContainer.getInstance(BizLogAppenderChain.class)
				.addAppender(new Log4jBizLogAppenderImpl());

		// 业务日志多数据区函数链
		Log4jMultiDataAreaBizLogAppenderImpl multiDataAreaBizLogAppender =
				new Log4jMultiDataAreaBizLogAppenderImpl();
		ObjectContainer.getInstance(BizLogAppenderChain.class).addAppender(multiDataAreaBizLogAppender);

		// 服务启停监听器函数链
		ObjectContainer.getInstance(ServerListenerManager.class)
				.addListener(new LogServerListenerImpl());
		// The same multi-data-area appender object is now in the log chain and the server listener
		// manager, and next in the data-area listener manager, so one object receives all three
		// kinds of callback.
		ObjectContainer.getInstance(ServerListenerManager.class).addListener(multiDataAreaBizLogAppender);

		// 数据区监听器函数链
		ObjectContainer.getInstance(DataAreaListenerManager.class).addListener(multiDataAreaBizLogAppender);

		// 会话监听器函数链
		ObjectContainer.registerInstance(SessionListenerManager.class,
				new SessionListenerManagerImpl());

		// 各层的LayerClassLocator
		ObjectContainer.registerInstance(LayerClassLocator.class,
				new LayerClassLocatorForSolutionsImpl());

		// 无状态的GongqiSessionFactory实例
		ObjectContainer.registerInstance(DravedorSessionFactory.class,
				new DravedorStatelessSessionFactoryImpl());

		// TaskService
		ObjectContainer.registerInstance(TaskService.class, new TaskServiceImpl());

		// FileUpLoadManager
		ObjectContainer.registerInstance(FileUpLoadManager.class, new FileUpLoadManagerImpl());

		// Runs last; in non-HTTP-session mode it throws, but everything registered above stays in
		// the container.
		registerMultiDataAreaObjects();
	}

	private static void registerMultiDataAreaObjects() {
		// useHttpSession is Boolean.valueOf of a property, so an absent or misspelt value reads as
		// false and lands in the exception branch.
		if (FrameworkEnvironment.useHttpSession()) {
			if (FrameworkEnvironment.getSessionType() == SessionManagerType.Redis) {
				//Redis
				RedisSessionManager.initialize();
			} else {
				//Local
				//H5模式，注册WebSoketManager/UserSessionManager的多数据区对象
				DataAreaObjectContainer.registerMultiDataAreaObjects(UserSessionManager.class,
						H5SessionManagerImpl.class);
			}
			// TaskManager and WebSocketManager are registered per data area in both the Redis and
			// the local branch.
			DataAreaObjectContainer.registerMultiDataAreaObjects(TaskManager.class, TaskManagerImpl.class);
			DataAreaObjectContainer.registerMultiDataAreaObjects(WebSocketManager.class,
					WebSocketManagerImpl.class);
		} else {
			throw new ERPException("目前对于useHttpSession以外的模式，不支持");
		}
	}

	public static void init() {
		TimeZone timeZone = TimeZone.getDefault();
		// Writes the current default zone's ID back into user.timezone and sets the same zone as
		// default again, so code reading the property and code calling TimeZone.getDefault see one
		// zone from here on.
		System.setProperty("user.timezone", timeZone.getID());
		TimeZone.setDefault(timeZone);

		// 增加各种常用类型
		addCommandClassType();

		DatabaseManager.contextInitialized();

		// 后台执行Session检查
		startSessionCheckTask();
		// license检查
		startLicenseCheckTask();

	}

	/**
	 * Registers 17 names: byte, long, String, boolean, double, int and Object, the one-dimensional
	 * array of each, plus Map, List and MessageObject; names such as short, float, char or Integer
	 * are not among them.
	 */
	private static void addCommandClassType() {
		CommandHelper.addClassType("byte", byte.class);
		CommandHelper.addClassType("long", long.class);
		CommandHelper.addClassType("String", String.class);
		CommandHelper.addClassType("boolean", boolean.class);
		CommandHelper.addClassType("double", double.class);
		CommandHelper.addClassType("int", int.class);
		CommandHelper.addClassType("Object", Object.class);
		CommandHelper.addClassType("byte[]", byte[].class);
		CommandHelper.addClassType("long[]", long[].class);
		CommandHelper.addClassType("String[]", String[].class);
		CommandHelper.addClassType("boolean[]", boolean[].class);
		CommandHelper.addClassType("double[]", double[].class);
		CommandHelper.addClassType("int[]", int[].class);
		CommandHelper.addClassType("Object[]", Object[].class);
		CommandHelper.addClassType("Map", Map.class);
		CommandHelper.addClassType("List", List.class);
		CommandHelper.addClassType("MessageObject", MessageObject.class);
	}

	private static void startSessionCheckTask() {
		log.info("启动SessionCheck定时任务");
		TaskFactory taskFactory = ObjectContainer.getInstance(TaskFactory.class);
		// TaskScope.EveryDataArea gives the session check a per-data-area scope, unlike the Global
		// license task below; TaskFactory must already be in the container, which
		// FrameworkManager.registerObjects ensures.
		taskFactory.newTask(TaskScope.EveryDataArea, SessionCheckTask.class, 180000L, 60000L);
	}
	
	private static void startLicenseCheckTask() {
		log.info("启动LicenseCheck定时任务");
		TaskFactory taskFactory = ObjectContainer.getInstance(TaskFactory.class);
		// The last argument is 24*60*60*1000 = 86,400,000, one day counted in milliseconds.
		taskFactory.newTask(TaskScope.Global, LicenseReloadTask.class, 1000L, 24 * 60 * 60 * 1000L);
	}

	public static void destroy() {
		DatabaseManager.contextDestroyed();
		// The type comes from the cache in FrameworkEnvironment, so teardown follows the same
		// Redis-or-not choice that registration made.
		if (FrameworkEnvironment.getSessionType() == SessionManagerType.Redis) {
			RedisSessionManager.destroy();
		}
	}

}
