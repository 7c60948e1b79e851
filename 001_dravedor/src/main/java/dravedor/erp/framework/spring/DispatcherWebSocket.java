/*
 * Serves one WebSocket endpoint at /ws and forwards each connection to a registered endpoint class
 * chosen by the wspath query parameter. addServerEndpoint must run first: it records each class
 * under its @ServerEndpoint path and caches one handler method per lifecycle annotation. On open,
 * the class-level Authorize policy is checked and one instance is created per session id. The
 * session's open, message, error and close events then go through dispatch to that instance's
 * matching method. Static maps hold the registry, the per-session instances and buffered partial
 * text, and all connections share them.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.WebSocketContextHolder;
import dravedor.erp.framework.core.WebSocketHttpSessionConfigurator;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.lang3.StringUtils;

@ServerEndpoint(value = "/ws", configurator = WebSocketHttpSessionConfigurator.class)
public class DispatcherWebSocket {
	private static final Logger logger = Logger.getLogger(DispatcherWebSocket.class);
	private static final String WS_PATH_PARAM = "wspath";
	private static final Map<String, Class<?>> endpointClasses = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Map<String, Method>> endpointMethods = new ConcurrentHashMap<>();
	/**
	 * Keyed by WebSocket session id. An entry exists from a successful onOpen until onClose.
	 */
	private static final Map<String, Object> endpointInstances = new ConcurrentHashMap<>();
	/**
	 * Text of an unfinished message, keyed by session id, kept until its last fragment arrives or
	 * the session closes.
	 */
	private static final Map<String, StringBuilder> partialMessages = new ConcurrentHashMap<>();

	/**
	 * Only methods declared on the class itself are scanned, not inherited ones. For each
	 * annotation the first matching method seen is kept, and later ones are ignored. A method
	 * carrying several annotations is stored under each of them.
	 */
	public static void addServerEndpoint(Class<?> endpointClass) {
		Objects.requireNonNull(endpointClass, "WebSocket端点类不允许为空！");
		if (endpointClass.isAnnotationPresent(ServerEndpoint.class) == false)
			throw new IllegalArgumentException(
					String.format("WebSocket端点类必须使用%s注解修饰：%s", ServerEndpoint.class, endpointClass.getName()));
		ServerEndpoint serverEndpoint = endpointClass.getAnnotation(ServerEndpoint.class);
		if (StringUtils.isBlank(serverEndpoint.value()))
			throw new IllegalArgumentException(
					String.format("WebSocket端点%s注解不允许空路径：%s", ServerEndpoint.class, endpointClass.getName()));
		endpointClasses.put(serverEndpoint.value(), endpointClass);
		Method[] declaredMethods = endpointClass.getDeclaredMethods();
		for (Method declaredMethod : declaredMethods) {
			Arrays.asList(OnOpen.class, OnClose.class, OnError.class, OnMessage.class).forEach(annotationClass -> {
				if (declaredMethod.isAnnotationPresent(annotationClass)) {
					// The per-class map is created on the first annotated method. A class with no
					// handler methods gets no entry, and dispatch returns early for it.
					if (endpointMethods.containsKey(endpointClass) == false)
						endpointMethods.put(endpointClass, new HashMap<>());
					if (endpointMethods.get(endpointClass).containsKey(annotationClass.getName()) == false)
						endpointMethods.get(endpointClass).put(annotationClass.getName(), declaredMethod);
				}
			});
		}
	}

	/**
	 * A rejected connection is closed without calling the target class, and errors from close are
	 * ignored.
	 */
	@OnOpen
	public void onOpen(Session session, EndpointConfig config) {
		try {
			WebSocketContextHolder.setWSSession(session);
			config.getUserProperties();
			Class<?> mappingClass = findMappingClass(session);
			if (mappingClass == null) {
				if (session.isOpen())
					try {
						session.close();
					} catch (IOException e) {
					}
				return;
			}
			ServerEndpoint endpoint = mappingClass.getAnnotation(ServerEndpoint.class);

			Authorize authorize = null;
			// Only the class-level annotation counts. Authenticated, or no annotation at all,
			// requires a current UserSession. Anonymous and None let the connection through
			// without one.
			if (mappingClass.isAnnotationPresent(Authorize.class)) {
				authorize = mappingClass.getAnnotation(Authorize.class);
				if (authorize.policy() == AuthorizePolicy.Authenticated && UserSession.current() == null) {
					logger.info(String.format("websocket请求未认证或认证信息已过期，不允许连接", endpoint.value()));
					if (session.isOpen())
						try {
							session.close();
						} catch (IOException e) {
						}
					return;
				}
			} else {
				if (UserSession.current() == null) {
					logger.info(String.format("websocket请求未认证或认证信息已过期，不允许连接", endpoint.value()));
					if (session.isOpen())
						try {
							session.close();
						} catch (IOException e) {
						}
					return;
				}
			}

			try {
				// The instance needs a no-argument constructor and is kept for the whole session,
				// so every later event reaches the same object.
				Object instance = mappingClass.newInstance();
				endpointInstances.put(session.getId(), instance);
			} catch (InstantiationException | IllegalAccessException e) {
				logger.error(String.format("websocket类实例构造错误，连接关闭：%s", mappingClass.getName()), e);
				try {
					session.close();
				} catch (IOException e1) {
				}
				return;
			}
			Map<Class<?>, Object> params = new HashMap<Class<?>, Object>();
			params.put(Session.class, session);
			params.put(EndpointConfig.class, config);
			dispatch(OnOpen.class, params, session);
		} finally {
			WebSocketContextHolder.clear();
			ThreadLocalManager.clear();
		}
	}

	/**
	 * The handler runs first. The finally block then drops the session's instance and partial
	 * buffer even if the handler throws.
	 */
	@OnClose
	public void onClose(Session session, CloseReason closeReason) {
		try {
			WebSocketContextHolder.setWSSession(session);
			Map<Class<?>, Object> params = new HashMap<Class<?>, Object>();
			params.put(Session.class, session);
			params.put(CloseReason.class, closeReason);
			dispatch(OnClose.class, params, session);
		} finally {
			endpointInstances.remove(session.getId());
			partialMessages.remove(session.getId());
			WebSocketContextHolder.clear();
			ThreadLocalManager.clear();
		}
	}

	@OnError
	public void onError(Session session, Throwable thr) {
		try {
			WebSocketContextHolder.setWSSession(session);
			Map<Class<?>, Object> params = new HashMap<Class<?>, Object>();
			params.put(Session.class, session);
			params.put(Throwable.class, thr);
			dispatch(OnError.class, params, session);
		} finally {
			WebSocketContextHolder.clear();
			ThreadLocalManager.clear();
		}
	}

	/**
	 * isLaster false means more fragments follow. For example, "ab" (false) then "cd" (true) reach
	 * the handler once as "abcd". Fragments are only buffered, so no handler runs for them.
	 */
	@OnMessage()
	public void onMessage(Session session, String message, boolean isLaster) {
		if (!isLaster) {
			partialMessages.computeIfAbsent(session.getId(), k -> new StringBuilder()).append(message);
			return;
		}
		StringBuilder partial = partialMessages.remove(session.getId());
		if (partial != null)
			message = partial.append(message).toString();
		try {
			WebSocketContextHolder.setWSSession(session);
			Map<Class<?>, Object> params = new HashMap<>();
			params.put(Session.class, session);
			params.put(String.class, message);
			dispatch(OnMessage.class, params, session);
		} finally {
			WebSocketContextHolder.clear();
			ThreadLocalManager.clear();
		}
	}

	/**
	 * Returns silently when the session has no instance or the class has no method for this
	 * annotation, as happens after onOpen rejected the connection.
	 */
	private void dispatch(Class<? extends Annotation> annotation, Map<Class<?>, Object> params, Session session) {
		Object instance = endpointInstances.get(session.getId());
		if (instance == null)
			return;
		Method method;
		Map<String, Method> methods = endpointMethods.get(instance.getClass());
		if (methods == null || methods.containsKey(annotation.getName()) == false)
			return;
		method = methods.get(annotation.getName());
		if (method == null)
			return;

		Authorize authorize = instance.getClass().getAnnotation(Authorize.class);
		Class<?>[] parameterTypes = method.getParameterTypes();
		Object[] args;
		if (parameterTypes != null && parameterTypes.length > 0) {
			args = new Object[parameterTypes.length];
			// Each parameter is filled by exact type lookup in params, so a parameter typed Object
			// or a subclass stays null. A (String, Session) message handler gets [message,
			// session] whatever the order.
			for (int i = 0; i < parameterTypes.length; i++) {
				if (params.containsKey(parameterTypes[i]))
					args[i] = params.get(parameterTypes[i]);
			}
			// With a logged-in user the handler runs through ServiceDispatcher.run. Without one,
			// an Anonymous class runs it as the anonymous service user. Otherwise, including under
			// None, it is invoked directly.
			if (UserSession.current() != null) {
				ServiceDispatcher.run(() -> {
					invokeMethod(instance, method, args);
				});
			} else if (authorize != null && authorize.policy() == AuthorizePolicy.Anonymous) {
				// 匿名访问时以匿名用户服务身份执行
				ServiceDispatcher.runService(anonymousUserId(authorize), () -> {
					invokeMethod(instance, method, args);
				});
			} else
				invokeMethod(instance, method, args);
		} else {
			if (UserSession.current() != null) {
				ServiceDispatcher.run(() -> {
					invokeMethod(instance, method);
				});
			} else if (authorize != null && authorize.policy() == AuthorizePolicy.Anonymous) {
				// 匿名访问时以匿名用户服务身份执行
				ServiceDispatcher.runService(anonymousUserId(authorize), () -> {
					invokeMethod(instance, method);
				});
			} else
				invokeMethod(instance, method);
		}
	}

	/**
	 * A non-blank userId from the annotation wins. Otherwise the framework's configured anonymous
	 * user id is used.
	 */
	private String anonymousUserId(Authorize authorize) {
		String userId = authorize.userId();
		if (StringUtils.isBlank(userId))
			userId = FrameworkEnvironment.getWebAnonymousUserId();
		return userId;
	}

	/**
	 * Reflection failures are rethrown unchecked, naming the class and method. These include an
	 * exception thrown inside the handler, wrapped as InvocationTargetException.
	 */
	private void invokeMethod(Object instance, Method method, Object... args) {
		try {
			method.invoke(instance, args);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(
					String.format("Websocket方法执行异常：%s.%s", instance.getClass().getName(), method.getName()), e);
		}
	}

	/**
	 * Logs a warning and returns null when the query string is blank, wspath is missing or blank,
	 * or the path is not registered.
	 */
	private Class<?> findMappingClass(Session session) {
		String queryString = session.getQueryString();
		if (StringUtils.isBlank(queryString)) {
			logger.warn(String.format("websocket请求/ws缺少查询参数，无法处理"));
			return null;
		}

		final String[] queryParamSegments;
		if (queryString.indexOf("&") == -1) {
			queryParamSegments = new String[] { queryString };
		} else {
			queryParamSegments = queryString.split("&");
		}
		// Segments without "=", or starting with it after trimming, are dropped. The key is the
		// trimmed text before the first "=". The value is everything after it, untrimmed and not
		// URL-decoded, so "wspath=/chat&x=" gives {wspath=/chat, x=""}. A repeated key makes
		// Collectors.toMap throw IllegalStateException.
		Map<String, String> queryParams = Arrays.stream(queryParamSegments).filter(segment -> {
			if (StringUtils.isBlank(segment) || segment.indexOf("=") == -1
					|| segment.trim().startsWith("=") == true) {
				return false;
			} else {
				return true;
			}
		}).collect(Collectors.toMap(segment -> segment.substring(0, segment.indexOf("=")).trim(), segment -> {
			if (segment.indexOf("=") == segment.length() - 1)
				// "="号在末尾
				return StringUtils.EMPTY;
			else
				return segment.substring(segment.indexOf("=") + 1);
		}));
		if (queryParams.containsKey("wspath") == false) {
			logger.warn(String.format("websocket请求/ws缺少查询参数%s，无法处理", WS_PATH_PARAM));
			return null;
		}
		String path = queryParams.get("wspath");
		if (StringUtils.isBlank(path)) {
			logger.warn(String.format("websocket请求/ws查询参数%s值为空，无法处理", WS_PATH_PARAM));
			return null;
		}
		// The path must equal a registered @ServerEndpoint value exactly.
		Class<?> mappingClass = endpointClasses.get(path);
		if (mappingClass == null) {
			logger.warn(String.format("websocket请求/ws%s未找到映射，无法处理", path));
			return null;
		}
		return mappingClass;
	}
}
