/*
 * Runs client commands against server-side objects through reflection. The public callWithCommand
 * sends client-logging commands to Log and returns null. Every other command goes to the private
 * callWithCommand, which installs the current layer's class loader, validates the framework
 * license and checks the user session and maintenance mode. It then calls getResult, which uses
 * getClass and getInstance to resolve the target, converts the arguments with getArgObject, checks
 * the return type and invokes the method, usually inside DravedorSessionTemplate. Exceptions go to
 * handleException, and the caller receives null. run and runService give the same class-loader and
 * session setup to code that is not a command.
 */
package dravedor.erp.framework.core;

import com.alibaba.fastjson.JSONArray;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DravedorSessionCallBack;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.LicenseManager;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class ServiceDispatcher {
	private static Logger log = Logger.getLogger(ServiceDispatcher.class);
	/**
	 * When true, the private callWithCommand rejects each non-login command from a User-type
	 * session whose groups lack "admin"; other session types still pass.
	 */
	public static boolean systemMaintain = false;

	@Deprecated
	public static final Object call(String xml) {
		try {
			log.warn("ServiceDispatcher.call(String xml)已不建议使用");
			return callWithCommand(ServiceDispatcher.getCommandByXML(xml), true);
		} catch (Exception e) {
			handleException(e);
			return null;
		}
	}

	/**
	 * The order is fixed: stamp the session's last-call suffix, report the failure to the
	 * debugger, then hand the exception to the service exception policy. Callers return null after
	 * this returns.
	 */
	private static void handleException(Exception e) {
		// 更新session的最后一次交互时间
		setSessionLastCallSuffix();
		// 调试器的事件
		SysDebugHelper.getInstance().clientCallOut(e);
		// 异常处理
		ExceptionPolicy.handleException(e, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
	}

	@SuppressWarnings("unchecked")
	private static Command getCommandByXML(String xml) throws DocumentException, SAXException {
		// 禁止DOCTYPE声明，防止外部实体注入
		SAXReader reader = new SAXReader();
		// With this feature set, any XML containing a DOCTYPE fails to parse, and the
		// DocumentException reaches call's catch block.
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = reader.read(new StringReader(xml));
		Element root = doc.getRootElement();
		return CommandHelper.createCommand(root);
	}
	
	public static void clientLogging(Command command) {
		// Only "saveLog" is handled. Its first argument must be a Map with up to five sections
		// ("operate", "errorInfo", "rpcCall", "rpcCallError", "overTimeFrame"), each written
		// through its own Log method.
		if (command.methodName.equals("saveLog")) {
			Map logs = (Map) command.argValue.get(0);
			
			Object behaviorsobj = logs.get("operate");
			Object[] behaviors = null;
			try {
				// An Object[] passes this cast and null stays null. A fastjson JSONArray throws
				// ClassCastException, which is caught and converted with toArray. Any other type
				// leaves behaviors null, so the section is skipped.
				behaviors = (Object[])behaviorsobj;
			} catch (Exception e) {
				if (behaviorsobj instanceof JSONArray) {
					JSONArray jsona = (JSONArray)behaviorsobj; 
					behaviors = jsona.toArray();
				}
			}
			if (behaviors != null) {
				for (Object obj : behaviors) {
					// Each entry must be a String-to-String map. A missing or non-numeric dateTime
					// makes Long.valueOf throw NumberFormatException, which stops this and all
					// later sections; the public callWithCommand catches it.
					Map<String, String> map = (Map<String, String>)obj;
					String dataArea = map.get("dataArea");
					String userId = map.get("userId");
					String userName = map.get("userName");
					String clientSessionId = map.get("clientSessionId");
					java.util.Date dateTime = new java.util.Date(Long.valueOf(map.get("dateTime")).longValue());
					String operationId = map.get("operationId");
					
					String formId = map.get("formId");
					// Entries without a formId are dropped, but only after dateTime has been
					// parsed.
					if (formId == null) continue;

					String formDataSourceName = map.get("formDataSourceName");
					// This field is never read from the entry and always goes to Log as null.
					String formDataSourceFieldName = null;
					String formItemName = map.get("formItemName");
					String remark = map.get("remark");
					
					Log.logClientBehavior(
							ServerStat.getStat().getServerStatId(),
							dataArea, userId, userName, 
							clientSessionId, dateTime,
							operationId, formId, 
							formDataSourceName, formDataSourceFieldName, formItemName,
							remark);
				}
			}
			
			Object exceptionsobj = logs.get("errorInfo");
			Object[] exceptions = null;
			try {
				exceptions = (Object[])exceptionsobj;
			} catch (Exception e) {
				if (exceptionsobj instanceof JSONArray) {
					JSONArray jsona = (JSONArray)exceptionsobj;
					exceptions = jsona.toArray();
				}
			}
			if (exceptions != null) {
				for (Object obj : exceptions) {
					Map<String, String> map = (Map<String, String>)obj;
					String dataArea = map.get("dataArea");
					String userId = map.get("userId");
					String userName = map.get("userName");
					String clientSessionId = map.get("clientSessionId");
					java.util.Date dateTime = new java.util.Date(Long.valueOf(map.get("dateTime"))
							.longValue());
					String stackInfo = map.get("stackInfo");
					String remark = map.get("remark");

					Log.logClientException(ServerStat.getStat().getServerStatId(),
							dataArea, userId, userName, clientSessionId,
							dateTime, stackInfo, remark);
				}
			}

			Object networkRequestsobj = logs.get("rpcCall");
			Object[] networkRequests = null;
			try {
				networkRequests = (Object[])networkRequestsobj;
			} catch (Exception e) {
				if (networkRequestsobj instanceof JSONArray) {
					JSONArray jsona = (JSONArray)networkRequestsobj;
					networkRequests = jsona.toArray();
				}
			}
			if (networkRequests != null) {
				for (Object obj : networkRequests) {
					Map<String, String> map = (Map<String, String>)obj;
					String dataArea = map.get("dataArea");
					String userId = map.get("userId");
					String userName = map.get("userName");
					String clientSessionId = map.get("clientSessionId");
					String requestUUID = map.get("requestId");
					Date startDateTime = new Date(Long.valueOf(map.get("startDateTime")).longValue());
					// duration is a millisecond count sent as a numeric string, for example "250"
					// becomes 250L.
					long duration = Long.valueOf(map.get("duration"));
					String classType = map.get("classType");
					String className = map.get("className");
					String methodName = map.get("methodName");
					String remark = map.get("remark");
					
					Log.logClientNetworkRequest(
							ServerStat.getStat().getServerStatId(),
							dataArea, userId, userName, clientSessionId,
							requestUUID, startDateTime, 
							duration,
							classType, className, methodName,
							remark);
				}
			}
			
			Object networkErrorsobj = logs.get("rpcCallError");
			Object[] networkErrors = null;
			try {
				networkErrors = (Object[])networkErrorsobj;
			} catch (Exception e) {
				if (networkErrorsobj instanceof JSONArray) {
					JSONArray jsona = (JSONArray)networkErrorsobj;
					networkErrors = jsona.toArray();
				}
			}
			if (networkErrors != null) {
				for (Object obj : networkErrors) {
					Map<String, String> map= (Map<String, String>)obj;
					String dataArea = map.get("dataArea");
					String userId = map.get("userId");
					String userName = map.get("userName");
					String clientSessionId = map.get("clientSessionId");
					String requestUUID = map.get("requestId");
					Date startDateTime = new Date(Long.valueOf(map.get("startDateTime")).longValue());
					long duration = Long.valueOf(map.get("duration"));
					String classType = map.get("classType");
					String className = map.get("className");
					String methodName = map.get("methodName");
					// Unlike rpcCall entries, error entries also carry the request's readyState,
					// httpStatus, statusText and state as strings.
					String readyState = map.get("readyState");
					String httpStatus = map.get("httpStatus");
					String statusText = map.get("statusText");
					String state = map.get("state");
					String remark = map.get("remark");

					Log.logClientNetworkError(
							ServerStat.getStat().getServerStatId(),
							dataArea, userId, userName, clientSessionId,
							requestUUID, startDateTime, duration,
							classType, className, methodName, 
							readyState, httpStatus, statusText, state,
							remark);
				}
			}

			Object overTimeFramesobj = logs.get("overTimeFrame");
			Object[] overTimeFrames = null;
			try {
				overTimeFrames = (Object[])overTimeFramesobj;
			} catch (Exception e) {
				if (overTimeFramesobj instanceof JSONArray) {
					JSONArray jsona = (JSONArray)overTimeFramesobj;
					overTimeFrames = jsona.toArray();
				}
			}
			if (overTimeFrames != null) {
				for (Object obj : overTimeFrames) {
					Map<String, String> map = (Map<String, String>)obj;
					String dataArea = map.get("dataArea");
					String userId = map.get("userId");
					String userName = map.get("userName");
					String clientSessionId = map.get("clientSessionId");
					Date startDateTime = new Date(Long.valueOf(map.get("startDateTime")).longValue());
					long duration = Long.valueOf(map.get("duration"));
					String remark = map.get("remark");

					Log.logClientOverTimeFrame(
							ServerStat.getStat().getServerStatId(),
							dataArea, userId, userName, clientSessionId,
							startDateTime, duration, remark);
				}
			}
		}
	}

	/**
	 * 在当前层的类加载器及一个新的DravedorSession中执行（线程还没有会话Id时先给它一个），供已登录用户的非命令调用（如websocket）使用。
	 */
	public static void run(Runnable runnable) {
		// Callers outside the command path get the same layer class loader as callWithCommand, so
		// layer classes resolve the same way.
		Layer currentLayer = ObjectContainer.getInstance(LayerManager.class).getCurrentLayer();
		Thread.currentThread().setContextClassLoader(ObjectContainer
				.getInstance(ClassLoaderManager.class).getLayerClassLoader(currentLayer.getLayerName()));
		// An existing session id on the thread is kept. A new random id is assigned only when none
		// is set.
		if (ThreadLocalManager.getDravedorSessionId() == null)
			ThreadLocalManager.setDravedorSessionId(UUID.randomUUID().toString());
		DravedorSessionTemplate.run(new DravedorSessionCallBack() {
			@Override
			public Object execute() throws Throwable {
				// The callback returns null, so nothing the runnable produces reaches the caller.
				runnable.run();
				return null;
			}
		});
	}

	/**
	 * 以服务身份service_&lt;userId&gt;在默认账套中执行，供匿名访问使用。
	 */
	public static void runService(String userId, Runnable runnable) {
		// Always replaces the thread's session id, so run's null check will not assign another
		// one.
		ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
		// The identity is "service_" plus the given userId, bound to the default data area, and it
		// is set up before the runnable executes.
		ServiceGuard.ensureFrameworkPolicy("service_" + userId,
				ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea());
		run(runnable);
	}

	public static final Object callWithCommand(Command command) {
		log.debug(String.format("进入public callWithCommand，调用方法为:" + command.classType + "," + command.className + "," + command.methodName));
		
		// Client logging returns null whether or not logging is enabled. Any Throwable thrown
		// while writing the logs is swallowed, and only a fixed message is logged.
		if (command.getCommandType() == CommandType.ClientLogging) {			
			if (!Log.isLogEnable()) return null;
			
			try {
				clientLogging(command);
			} catch (Throwable e) {
				log.error("客户端日志记录异常");
			}
			
			return null;
		}
		
		try {
			// GetDataAreas is invoked directly instead of inside DravedorSessionTemplate, since no
			// user or data area exists yet when the data areas are listed.
			if (command.getCommandType() == CommandType.GetDataAreas){
				return callWithCommand(command, false);
			}
			else {
				return callWithCommand(command, true);
			}
		} catch (Exception e) {
			// The failure is handled here, so the client receives null and never the exception
			// itself.
			handleException(e);
			return null;
		}
	}

	private static String getRequestUUID(Command command){
		// A request id supplied by the client is reused; otherwise each call gets a fresh random
		// id.
		if (command.requestUUID != null)
			return command.requestUUID;
		return UUID.randomUUID().toString();
	}
	
	private static final Object callWithCommand(Command command, boolean _autoCreateDravedorSession)
			throws Exception {
		// 调用方法是不确定的，为了保险起见，将当前层的classLoader存入thread的属性中
		Layer currentLayer = ObjectContainer.getInstance(LayerManager.class).getCurrentLayer();
		LayerClassLoader layerClassLoader = ObjectContainer
				.getInstance(ClassLoaderManager.class).getLayerClassLoader(currentLayer.getLayerName());
        // getClass loads "service", "job" and "new" classes through the thread's context loader,
        // so this must run before getResult.
        Thread.currentThread().setContextClassLoader(layerClassLoader);
        
    	HttpSession sessionFromServiceDispatcher = HttpContext.current().getSession();
    	log.debug("HttpSession Id from ServiceDispatcher:" + (sessionFromServiceDispatcher==null?"":sessionFromServiceDispatcher.getId()));
    	
		String requestUUID = getRequestUUID(command);
		
        // 记录日志使用
		ThreadLocalManager.setProperty(
				ThreadConstants.DRAVEDOR_SESSION_ID,
				UUID.randomUUID().toString());
        
        // 调试器的事件
        SysDebugHelper.getInstance().clientCallIn(command, _autoCreateDravedorSession);
        long log_startTime = System.currentTimeMillis();
        
        //验证条目
        DravedorLicense license = LicenseManager.getLicense("framework");
        // If validation throws, nothing is invoked and no call-out log entry is written.
        license.validate();

		Object result = null;
		// GetDataAreas skips the session check, the interaction timestamps and log_callOut.
		if (command.getCommandType() == CommandType.GetDataAreas) {
			result = getResult(command, _autoCreateDravedorSession);  	
		}
		else if(command.getCommandType() == CommandType.Login) {			
			
			try {
				result = getResult(command, _autoCreateDravedorSession);
				// Login has no prefix stamp because no UserSession exists before the login method
				// runs.
				setSessionLastCallSuffix();
			} finally {
				log_callOut(requestUUID, log_startTime, command);
			}
		}
		else {
			// Both branches use the same error code. The first covers an HTTP session that still
			// exists without a UserSession; the second covers no session at all.
			if(UserSession.current() == null)
			{
				HttpServletRequest rr = HttpContext.current().getRequest();
				if (rr != null && rr.getSession(false)!=null){
					//request.getSession(false)有可能为null，所以在抛出消息前进行此判断
					ERPException e = new ERPException(ERPExceptionType.DEBUG, "UserSession.current()为null，但HttpSession不为null, httpSessionId为" + rr.getSession(false).getId());
					e.setErrorCode(ExceptionConstants.USER_SESSION_NOT_EXISTS_ERROR_CODE);
					throw e;
				}
				
				ERPException e = new ERPException(ERPExceptionType.DEBUG, "用户尚未登录或Session已过期，请重新登录后重试！");
				e.setErrorCode(ExceptionConstants.USER_SESSION_NOT_EXISTS_ERROR_CODE);
				throw e;
			}
			// 系统维护模式下只允许admin组的用户调用
			if (systemMaintain && UserSession.current().getSessionType() == SessionType.User && !UserSession.current().getUserGroups().contains("admin"))
				throw new ERPException("system maintenance");
						
			try {
				// 更新session的最后一次交互时间
				setSessionLastCallPrefix();
				result = getResult(command, _autoCreateDravedorSession);
				setSessionLastCallSuffix();
			} finally {
				// log_callOut runs in finally, so failed calls are also logged with their
				// duration.
				log_callOut(requestUUID, log_startTime, command);
			}
		}
		
		 // 调试器的事件
		SysDebugHelper.getInstance().clientCallOut(result);
		
		return result;
	}

	/**
	 * 更新session的最后一次交互时间
	 */
	private static void setSessionLastCallPrefix() {
		UserSession currentSession = UserSession.current();
		if (currentSession != null)
			currentSession.setLastCallPrefix(System.currentTimeMillis());
	}

	/**
	 * 更新session的最后一次交互时间
	 */
	private static void setSessionLastCallSuffix() {
		UserSession currentSession = UserSession.current();
		if (currentSession != null)
			currentSession.setLastCallSuffix(System.currentTimeMillis());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object getResult(Command command, boolean _autoCreateDravedorSession) throws Exception {
		final Class<?> cls;
		final Object instance;
		// A ready-made instance takes precedence, and the method is then looked up on its runtime
		// class rather than by name.
		if (command.instance != null) {
			instance = command.instance;
			cls = instance.getClass();
		}
		else {
			cls = getClass(command.classType, command.className);
			instance = getInstance(command.classType, command.className, command.instanceType, command.instanceId);
		}
		
		// A null argType means no arguments. argValue must hold at least as many entries as
		// argType.
		final int argCount = command.argType == null ? 0 : command.argType
				.size();
		final Class[] argClass = new Class[argCount];
		final Object[] argValue = new Object[argCount];
		for (int i = 0; i < argCount; i++) {
			argClass[i] = CommandHelper.getClass(command.argType.get(i));
			argValue[i] = getArgObject(argClass[i], command.argValue.get(i));
		}
		// getMethod finds public methods only, including inherited ones, and needs an exact match
		// on the converted parameter classes.
		final Method method = cls.getMethod(command.methodName, argClass);
		
		// 处理可访问行问题
		if (!Modifier.isPublic(method.getModifiers())
				|| !Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
			// Needed when a public method is declared in a non-public class; without it, invoke
			// throws IllegalAccessException.
			if (!method.isAccessible())
				method.setAccessible(true);
		}
		
		// Either the simple or the full name passes. For example, "String" and "java.lang.String"
		// both match a String return, and "void" matches a void method. A mismatch stops the call
		// before anything is invoked.
		if (!method.getReturnType().getSimpleName().equals(command.returnType)
				&& !method.getReturnType().getName().equals(command.returnType))
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"returnType error type='%s' name='%s' instanceType='%s' instanceId='%s' methodName='%s' returnType='%s'", 
					command.classType, command.className, command.instanceType, 
					command.instanceId, command.methodName, command.returnType));

		final Object[] _argValue = argValue;
		if (command.getCommandType() == CommandType.Login) {
			// The last argument must be the data area as a String; a login method with no
			// arguments would fail on index -1. The data area is stored under the key equal to the
			// session id set in callWithCommand.
			String dataArea = (String)_argValue[_argValue.length - 1];
			ThreadLocalManager.setProperty((String)ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID), dataArea);

			Object result = DravedorSessionTemplate.run(new DravedorSessionCallBack() {
				@Override
				public Object execute() throws Throwable {
					try {
						return method.invoke(instance, _argValue);
					} catch (Throwable e) {
						// Every login failure becomes a LoginFailException. Reflective errors are
						// wrapped, and an InvocationTargetException is unwrapped so that a
						// LoginFailException thrown by the target passes through unchanged.
						if(e instanceof LoginFailException)
							throw e;
						else if(e instanceof IllegalArgumentException)
							throw new LoginFailException("IllegalArgumentException", e);
						else if(e instanceof IllegalAccessException)
							throw new LoginFailException("IllegalAccessException", e);
						else if(e instanceof InvocationTargetException)
						{
							Throwable t = ((InvocationTargetException) e).getTargetException();
							if(t instanceof LoginFailException)
								throw t;
							else
								throw new LoginFailException(t);
						}
						else
							throw new LoginFailException(e);
					}
				}
			});
			
			return result;
		}
		
		Object result;
		if (_autoCreateDravedorSession) {
			result = DravedorSessionTemplate.run(new DravedorSessionCallBack() {
				@Override
				public Object execute() throws Throwable {
					try {
						return method.invoke(instance, _argValue);
					} catch (IllegalArgumentException e) {
						throw new ERPException("IllegalArgumentException", e);
					} catch (IllegalAccessException e) {
						throw new ERPException("IllegalAccessException", e);
					} catch (InvocationTargetException e) {
						// The target's own exception is rethrown, so the exception policy sees the
						// original error and not the reflection wrapper.
						throw e.getTargetException();
					}
				}
			});
		}
		else {
			// Without an auto session, reflective exceptions, including InvocationTargetException,
			// propagate unwrapped to handleException.
			result = method.invoke(instance, argValue);			
		}
		
		return result;
	}

	/**
	 * 获取调用的对象实例
	 * 
	 * classType="service" className="dravedor.erp.services.I_Demo"
	 * 
	 * classType="layerForm" className="Form_PA_EmplManage"
	 * 
	 * @param classType
	 * @param className
	 * @return
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	private static Object getInstance(String classType, String className,
			String instanceType, String instanceId)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, SecurityException, NoSuchMethodException,
			IllegalArgumentException, InvocationTargetException {
		if ("service".equals(classType))
			return ObjectContainer.getInstance(Thread.currentThread()
					.getContextClassLoader().loadClass(className));
		else if ("layerForm".equals(classType)) {
			String formName = className;
			// For example, "Form_PA_EmplManage" becomes "PA_EmplManage" before the form is looked
			// up by name.
			if (formName.startsWith("Form_"))
				formName = formName.substring(5);
			return ObjectContainer.getInstance(LayeredGOTEntityManager.class)
					.getFormByName(formName);
		}
		else if("layerReport".equals(classType)){
			// 先获取类，然后再基于类创建实例对象
			Class<?> cls = getClass(classType, className);			
			return ObjectContainer.newLayeredInstance(cls);
		}
		else if ("job".equals(classType)) {
			// "job" and "new" need a no-argument constructor. Each call creates a new object,
			// whereas "service" obtains its instance from ObjectContainer.
			return getClass(classType, className).newInstance();
		}
		else if ("new".equals(classType)) {
			return getClass(classType, className).newInstance();
		}
		else {
			// getResult calls getClass first, so an unknown classType is normally reported at
			// ERROR level from there, before this WARN branch is reached.
			throw new ERPException(ERPExceptionType.WARN, "调用的对象类型未定义：" + classType);
		}
	}

	/**
	 * 根据classType 和 className 获取 类定义
	 * @param classType
	 * @param className
	 * @return
	 * @throws ClassNotFoundException
	 */
	private static Class<?> getClass(String classType, String className)
			throws ClassNotFoundException {
		LayerClassLocator layerClassLocator = ObjectContainer
				.getInstance(LayerClassLocator.class);
				
		if ("service".equals(classType)) {
			return Thread.currentThread().getContextClassLoader()
					.loadClass(className);
		}
		else if ("layerForm".equals(classType)) {
			String entityName = className;
			if (entityName.startsWith("Form_"))
				entityName = entityName.substring(5);
			return layerClassLocator.getLayerClass(LayerClassType.Form,
					entityName);
		}
		else if("layerReport".equals(classType)){		
			String  entityName = className;
			// Removes the seven-character "Report_" prefix, so "Report_X" becomes "X".
			if (entityName.startsWith("Report_"))
				entityName = entityName.substring(7);
			
			return layerClassLocator.getLayerClass(LayerClassType.Report,entityName);				
		}
		else if ("job".equals(classType)) {
			String classFullName;
			// A bare name goes under the current layer's jobs package, so "Sync" becomes
			// dravedor.erp.layers.<layer>.jobs.Sync. A dotted name such as "A.jobs.B" is placed
			// under "dravedor.erp.layers." directly. The layer name comes from
			// LayerDefinationManager, not LayerManager.
			if (className.indexOf('.') == -1) {
				classFullName = String.format("dravedor.erp.layers.%s.jobs.%s",
						ObjectContainer
								.getInstance(LayerDefinationManager.class)
								.getCurrentLayer().getLayerName(), className);
			} else {
				classFullName = String.format("dravedor.erp.layers.%s", className);
			}
			return Thread.currentThread().getContextClassLoader()
					.loadClass(classFullName);
		}
		else if ("new".equals(classType)) {
			// 客户端只能创建框架及层中的类：dravedor.erp包下的类，或方案的层类（类名含".layers."，如LayerClassLocator所定位）
			if (!className.startsWith("dravedor.erp.") && !className.contains(".layers."))
				throw new ERPException(ERPExceptionType.WARN, "不允许客户端创建的类：" + className);
			return Thread.currentThread().getContextClassLoader()
					.loadClass(className);
		}
		else {
			throw new ERPException(ERPExceptionType.ERROR, "调用的对象类型未定义：" + classType);
		}
	}

	/**
	 * 记录ServiceDispatcher的日志信息
	 * @param requestUUID
	 * @param logStartTime
	 * @param command
	 */
	private static void log_callOut(String requestUUID, long logStartTime, Command command) {
		if (!Log.isLogEnable())
			return;
	
		// The start time is taken before license validation, so the duration covers validation,
		// the session checks and the invocation.
		long duration = System.currentTimeMillis() - logStartTime;
		String dataArea = DataAreaHelper.getCurrentDataArea();
		UserSession userSession = UserSession.current();
		String userId = null;
		String userName = null;
		String clientSessionId = null;

		// The session is null after a failed login, or when none exists, and the user fields are
		// then logged as null.
		if (userSession != null) {
			userId = userSession.getUserId();
			userName = userSession.getUserName();
			clientSessionId = userSession.getUserSessionId();
		}
		
		Log.logServiceDispatcher(
				ServerStat.getStat().getServerStatId(), dataArea, userId,
				userName, clientSessionId, requestUUID,
				new Date(logStartTime), duration,
				getInvokeMethod(command),
				command.instance, null);
	}
	
	/**
	 * 获取用于远程服务调用的方法实例
	 * @param command
	 * @return
	 */
	private static Method getInvokeMethod(Command command) {
		// Resolves the method the same way getResult does but without converting argument values.
		// Any failure yields null, so logging never breaks the call.
		try {
			final Class<?> cls;
			final Object instance;
			if (command.instance != null) {
				instance = command.instance;
				cls = instance.getClass();
			}
			else {
				cls = getClass(command.classType, command.className);
				instance = getInstance(command.classType, command.className, command.instanceType, command.instanceId);
			}
			
			final int argCount = command.argType == null ? 0 : command.argType
					.size();
			final Class[] argClass = new Class[argCount];

			for (int i = 0; i < argCount; i++) {
				argClass[i] = CommandHelper.getClass(command.argType.get(i));
			}
			
			return cls.getMethod(command.methodName, argClass);
		}
		catch (Throwable e) {
			return null;
		}
	}

	private static Object getArgObject(Class<?> cls, Object obj) {
		// A null stays null. For a primitive parameter, Method.invoke then throws
		// IllegalArgumentException.
		if (obj == null) {
			return null;
		}
		if (cls.equals(long.class)) {
			// Accepts Long, Integer or String: Integer 42 and "42" both become 42L. Any other type
			// raises a WARN ERPException.
			if (obj instanceof Long)
				return (Long) obj;
			else if (obj instanceof Integer)
				return Long.valueOf((Integer) obj);
			else if (obj instanceof String)
				return Long.parseLong((String) obj);
			else
				throw new ERPException(ERPExceptionType.WARN,
						"command argValue 转换出错：long->" + obj.toString());
		} else if (cls.equals(java.lang.String.class)) {
			// A non-String value fails here with ClassCastException.
			return (String) obj;
		} else if (cls.equals(boolean.class)) {
			if (obj instanceof Boolean)
				return (Boolean) obj;
			else if (obj instanceof String)
				return Boolean.parseBoolean((String) obj);
			else
				throw new ERPException(ERPExceptionType.WARN,
						"command argValue 转换出错：boolean->" + obj.toString());
		} else if (cls.equals(double.class)) {
			if (obj instanceof Double)
				return (Double) obj;
			// Any Number is widened, so Integer 3 becomes 3.0.
			if (obj instanceof Number)
				return ((Number) obj).doubleValue();
			else if (obj instanceof String)
				return Double.parseDouble((String) obj);
			else
				throw new ERPException(ERPExceptionType.WARN,
						"command argValue 转换出错：double->" + obj.toString());
		} else if (cls.equals(int.class)) {
			// Only Integer or String are accepted, so a Long value such as 5L raises a WARN
			// ERPException.
			if (obj instanceof Integer)
				return (Integer) obj;
			else if (obj instanceof String)
				return Integer.parseInt((String) obj);
			else
				throw new ERPException(ERPExceptionType.WARN,
						"command argValue 转换出错：int->" + obj.toString());
		} else if (cls.isArray() && obj instanceof JSONArray) {
			// 泛型转换
			JSONArray jsonArray = (JSONArray) obj;
			int size = jsonArray.size();
			Class<?> componentType = cls.getComponentType();
			Object objs = Array.newInstance(componentType, size);
			for (int i = 0; i < size; i++) {
				Object item = jsonArray.get(i);
				// Primitive elements are converted recursively, so a JSONArray ["1", 2] targeting
				// int[] gives {1, 2}. Reference elements go through Class.cast and throw
				// ClassCastException on a type mismatch.
				Array.set(objs, i, componentType.isPrimitive() ? getArgObject(componentType, item) : componentType.cast(item));
			}
			return objs;
		}
		else {
			// Types not listed above, including boxed wrappers, are passed unchanged, so the value
			// must already be assignable to the parameter.
			return obj;
		}
	}
}
