/*
 * Static entry points that each fill one Log_* bean and insert it through MyBatis, using a
 * statement id taken from the bean's runtime class. Every public method first asks isLogEnable,
 * which probes the log database once and keeps that answer for the rest of the run. fill sets the
 * shared session fields, and fillClientRequest or fillForm adds the request or form fields. insert
 * then opens an auto-commit session for each record.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.logging.bean.Log_Base;
import dravedor.erp.framework.logging.bean.Log_ClientBehavior;
import dravedor.erp.framework.logging.bean.Log_ClientException;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkError;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkRequest;
import dravedor.erp.framework.logging.bean.Log_ClientOverTimeFrame;
import dravedor.erp.framework.logging.bean.Log_DravedorForm;
import dravedor.erp.framework.logging.bean.Log_Form;
import dravedor.erp.framework.logging.bean.Log_ServerStart;
import dravedor.erp.framework.logging.bean.Log_ServiceDispatcher;
import dravedor.erp.framework.logging.utils.MyBatisUtils;

import java.lang.reflect.Method;
import java.util.Date;

import org.apache.ibatis.session.SqlSession;

/**
 * <p>
 * 日志数据库（Config.xml的logging-configuration）的记录入口：每个方法写一条Log_*记录到同名的表，
 * 经MyBatisUtils及dravedor/erp/framework/logging/bean/Log_*-mapping.xml中的insert。
 * </p>
 * 未配置logging信息或日志数据库连不上时不记录（isLogEnable()为false）；写入失败只记错误，不影响调用方。
 */
public final class Log {
	private static Logger log = Logger.getLogger(Log.class);

	/** 首次调用isLogEnable()时判定，此后不变 */
	private static volatile Boolean logEnable = null;

	private Log() {
	}

	/**
	 * 是否记录日志：Config.xml中配置了logging-configuration，且能连上其中的日志数据库
	 */
	public static boolean isLogEnable() {
		// Double-checked locking: the volatile field lets callers skip the lock once the flag is
		// set, and the second check inside the lock stops two threads from both probing.
		if (logEnable == null) {
			synchronized (Log.class) {
				if (logEnable == null) {
					SqlSession session = null;
					try {
						session = MyBatisUtils.getInstance().openSession(true);
						// Opening a session alone may not touch the database; asking for the
						// connection forces one, so an unreachable database ends up in the catch.
						session.getConnection();
						logEnable = true;
					} catch (Exception e) {
						log.warn("日志数据库不可用，不记录日志", e);
						// Once false, logging stays off even if the database comes back, because
						// nothing resets the flag.
						logEnable = false;
					} finally {
						// The probe session is closed whether the probe succeeds or fails.
						if (session != null) {
							session.close();
						}
					}
				}
			}
		}
		return logEnable;
	}

	public static void logServerStart(String statId, String version, boolean debug, boolean webDynamic,
			Date startedTime, String ipAddress, String hostName, String operationSystem, String remark) {
		if (!isLogEnable())
			return;
		Log_ServerStart bean = new Log_ServerStart();
		bean.setStatId(statId);
		bean.setVersion(version);
		bean.setDebug(debug);
		bean.setWebDynamic(webDynamic);
		bean.setStartedTime(startedTime);
		bean.setIpAddress(ipAddress);
		bean.setHostName(hostName);
		bean.setOperationSystem(operationSystem);
		bean.setRemark(remark);
		insert(bean);
	}

	public static void logClientBehavior(String statId, String dataArea, String userId, String userName,
			String clientSessionId, Date dateTime, String operationId, String formId,
			String formDataSourceName, String formDataSourceFieldName, String formItemName, String remark) {
		// Same as the full form, with menuItemId passed as null.
		logClientBehavior(statId, dataArea, userId, userName, clientSessionId, dateTime, operationId, null,
				formId, formDataSourceName, formDataSourceFieldName, formItemName, remark);
	}

	/**
	 * 带菜单项的客户端操作日志（PlatformLog.logClientBehavior）
	 */
	public static void logClientBehavior(String statId, String dataArea, String userId, String userName,
			String clientSessionId, Date dateTime, String operationId, String menuItemId, String formId,
			String formDataSourceName, String formDataSourceFieldName, String formItemName, String remark) {
		if (!isLogEnable())
			return;
		// fill returns the concrete type, so setMenuItemId can be called. fillForm then returns
		// the bean as a Log_Form, and insert still maps it by its runtime class.
		Log_ClientBehavior bean = fill(new Log_ClientBehavior(), statId, dataArea, userId, userName,
				clientSessionId, remark);
		bean.setMenuItemId(menuItemId);
		insert(fillForm(bean, dateTime, operationId, formId, formDataSourceName, formDataSourceFieldName, formItemName));
	}

	public static void logClientException(String statId, String dataArea, String userId, String userName,
			String clientSessionId, Date dateTime, String stackInfo, String remark) {
		if (!isLogEnable())
			return;
		Log_ClientException bean = fill(new Log_ClientException(), statId, dataArea, userId, userName,
				clientSessionId, remark);
		bean.setDateTime(dateTime);
		bean.setStackInfo(stackInfo);
		insert(bean);
	}

	public static void logClientNetworkRequest(String statId, String dataArea, String userId, String userName,
			String clientSessionId, String requestId, Date startDateTime, long duration, String classType,
			String className, String methodName, String remark) {
		if (!isLogEnable())
			return;
		// Nested calls: fill sets the session fields and returns the bean, and fillClientRequest
		// adds the request fields.
		insert(fillClientRequest(fill(new Log_ClientNetworkRequest(), statId, dataArea, userId, userName, clientSessionId, remark),
				requestId, startDateTime, duration, classType, className, methodName));
	}

	public static void logClientNetworkError(String statId, String dataArea, String userId, String userName,
			String clientSessionId, String requestId, Date startDateTime, long duration, String classType,
			String className, String methodName, String readyState, String httpStatus, String statusText,
			String state, String remark) {
		if (!isLogEnable())
			return;
		// fillClientRequest accepts Log_ClientNetworkError as a Log_ClientNetworkRequest, so only
		// the four error fields are set here.
		Log_ClientNetworkError bean = fillClientRequest(fill(new Log_ClientNetworkError(), statId, dataArea, userId, userName,
				clientSessionId, remark), requestId, startDateTime, duration, classType, className, methodName);
		bean.setReadyState(readyState);
		bean.setHttpStatus(httpStatus);
		bean.setStatusText(statusText);
		bean.setState(state);
		insert(bean);
	}

	public static void logClientOverTimeFrame(String statId, String dataArea, String userId, String userName,
			String clientSessionId, Date startDateTime, long duration, String remark) {
		if (!isLogEnable())
			return;
		Log_ClientOverTimeFrame bean = fill(new Log_ClientOverTimeFrame(), statId, dataArea, userId, userName,
				clientSessionId, remark);
		bean.setStartDateTime(startDateTime);
		bean.setDuration(duration);
		insert(bean);
	}

	/**
	 * @param method
	 *            调用的方法，取不到时为null
	 * @param instance
	 *            调用的对象实例，为null时记方法所在的类
	 */
	public static void logServiceDispatcher(String statId, String dataArea, String userId, String userName,
			String clientSessionId, String requestId, Date startDateTime, long duration, Method method,
			Object instance, String remark) {
		if (!isLogEnable())
			return;
		Log_ServiceDispatcher bean = fill(new Log_ServiceDispatcher(), statId, dataArea, userId, userName,
				clientSessionId, remark);
		bean.setRequestId(requestId);
		bean.setStartDateTime(startDateTime);
		bean.setDuration(duration);
		// The instance's runtime class takes priority over the declaring class: a method declared
		// in Base and called on a Sub records Sub. With both null, className stays unset.
		if (instance != null) {
			bean.setClassName(instance.getClass().getName());
		} else if (method != null) {
			bean.setClassName(method.getDeclaringClass().getName());
		}
		// methodName stays unset when method is null.
		if (method != null) {
			bean.setMethodName(method.getName());
		}
		insert(bean);
	}

	public static void logDravedorForm(String statId, String dataArea, String userId, String userName,
			String clientSessionId, String requestId, Date dateTime, String operationId, String formId,
			String formDataSourceName, String formDataSourceFieldName, String formItemName, String remark) {
		if (!isLogEnable())
			return;
		Log_DravedorForm bean = fill(new Log_DravedorForm(), statId, dataArea, userId, userName,
				clientSessionId, remark);
		bean.setRequestId(requestId);
		insert(fillForm(bean, dateTime, operationId, formId, formDataSourceName, formDataSourceFieldName, formItemName));
	}

	/**
	 * 填入会话日志的公共部分
	 */
	private static <T extends Log_Base> T fill(T bean, String statId, String dataArea, String userId,
			String userName, String clientSessionId, String remark) {
		// Returning the same bean typed as T lets callers use subtype setters afterwards without a
		// cast.
		bean.setStatId(statId);
		bean.setDataArea(dataArea);
		bean.setUserId(userId);
		bean.setUserName(userName);
		bean.setClientSessionId(clientSessionId);
		bean.setRemark(remark);
		return bean;
	}

	/**
	 * 填入客户端网络请求日志的公共部分
	 */
	private static <T extends Log_ClientNetworkRequest> T fillClientRequest(T bean, String requestId, Date startDateTime,
			long duration, String classType, String className, String methodName) {
		// Bound to Log_ClientNetworkRequest, so request beans and error beans share these six
		// fields.
		bean.setRequestId(requestId);
		bean.setStartDateTime(startDateTime);
		bean.setDuration(duration);
		bean.setClassType(classType);
		bean.setClassName(className);
		bean.setMethodName(methodName);
		return bean;
	}

	/**
	 * 填入窗体操作日志的公共部分
	 */
	private static Log_Form fillForm(Log_Form bean, Date dateTime, String operationId, String formId,
			String formDataSourceName, String formDataSourceFieldName, String formItemName) {
		bean.setDateTime(dateTime);
		bean.setOperationId(operationId);
		bean.setFormId(formId);
		bean.setFormDataSourceName(formDataSourceName);
		bean.setFormDataSourceFieldName(formDataSourceFieldName);
		bean.setFormItemName(formItemName);
		return bean;
	}

	/**
	 * 经bean所在类名空间的insert写入一条记录
	 */
	private static void insert(Object bean) {
		SqlSession session = null;
		try {
			// A new auto-commit session for each record, so each insert commits on its own and no
			// commit call is needed.
			session = MyBatisUtils.getInstance().openSession(true);
			// The statement id is the bean's fully qualified class name plus .insert, for example
			// dravedor.erp.framework.logging.bean.Log_ServerStart.insert, and it must exist in
			// that namespace.
			session.insert(bean.getClass().getName() + ".insert", bean);
		} catch (Exception e) {
			// Also covers a database that became unreachable after isLogEnable cached true, since
			// the flag is never checked again.
			log.error(String.format("%s日志记录失败", bean.getClass().getSimpleName()), e);
		} finally {
			// Closed in finally, so a failed insert does not leave the session open.
			if (session != null) {
				session.close();
			}
		}
	}
}
