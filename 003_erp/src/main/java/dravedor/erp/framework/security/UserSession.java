/*
 * Holds one session's state: a fixed identity (type, session id, user id), profile data set after
 * construction, service-call timestamps and a synchronized property map. The static current() asks
 * the current data area's UserSessionManager. currentUserSessionId resolves the thread's session
 * id from thread variables, the HTTP request or a WebSocket handshake session. The call timestamps
 * are volatile, so a thread reading getLastPresenceTime sees values written by request threads.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.WebSocketContextHolder;
import dravedor.erp.framework.data.DataAreaObjectContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户会话：用户登录（或ServiceGuard为服务调用）后产生，登记在所属账套的UserSessionManager中。
 */
public class UserSession implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 访问令牌（即用户会话ID）的Cookie、请求头和线程变量的名称 */
	static final String ACCESS_TOKEN = "X-Access-Token";

	private final SessionType sessionType;

	private final String userSessionId;

	private final String userId;

	private String userName;

	private List<String> userGroups = new ArrayList<String>();

	private boolean autoLogout;

	/**
	 * Taken once at construction; getLastPresenceTime falls back to it until a call time is
	 * recorded.
	 */
	private final Date loginDate = new Date();

	/** 最近一次服务调用开始的时间（毫秒），没有调用时为0 */
	private volatile long lastCallPrefix;

	/** 最近一次服务调用结束的时间（毫秒），没有调用时为0 */
	private volatile long lastCallSuffix;

	/**
	 * Synchronized because several threads may share one session; setProperty accepts only String
	 * values, although getProperty returns Object.
	 */
	private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());

	public UserSession(SessionType sessionType, String userSessionId, String userId) {
		this.sessionType = sessionType;
		this.userSessionId = userSessionId;
		this.userId = userId;
	}

	/**
	 * 当前线程所属的用户会话：在当前账套的UserSessionManager中按当前线程的用户会话ID查找。
	 *
	 * @return 用户会话，未登录或会话已结束时为null
	 */
	public static UserSession current() {
		// No UserSessionManager for the current data area gives null, the same as having no
		// session.
		UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
		if (userSessionManager == null) {
			return null;
		}
		return userSessionManager.getCurrentSession();
	}

	/**
	 * 当前线程的用户会话ID，依次取自：ServiceGuard设置的线程变量Dravedor_ERP_Session_Id；
	 * 本线程中刚登录时设置的线程变量X-Access-Token；HTTP请求的X-Access-Token请求头或Cookie；
	 * WebSocket线程上握手时保存的HttpSession中记下的会话ID。
	 */
	static String currentUserSessionId() {
		// Checked first, so a session id set for a service call wins over any token the HTTP
		// request carries.
		String userSessionId = (String) ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID);
		if (userSessionId != null) {
			return userSessionId;
		}
		userSessionId = (String) ThreadLocalManager.getProperty(ACCESS_TOKEN);
		if (userSessionId != null) {
			return userSessionId;
		}

		// Once an HTTP request exists, the WebSocket sources are never consulted, even when
		// neither the header nor a cookie holds a token.
		HttpContext httpContext = HttpContext.current();
		if (httpContext != null && httpContext.getRequest() != null) {
			HttpServletRequest request = httpContext.getRequest();
			userSessionId = request.getHeader(ACCESS_TOKEN);
			// A blank header is treated as absent, and the cookies are tried next.
			if (StringUtils.isNotBlank(userSessionId)) {
				return userSessionId;
			}
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					// Cookie names match without regard to case, and the first matching cookie
					// wins.
					if (ACCESS_TOKEN.equalsIgnoreCase(cookie.getName())) {
						return cookie.getValue();
					}
				}
			}
			return null;
		}

		// WebSocketModel记下端点配置，DispatcherWebSocket记下WebSocket会话，两者的用户属性中都有握手时的HttpSession；
		// 端点配置可能是同一线程上另一个连接留下的，有WebSocket会话时以它为准
		EndpointConfig endpointConfig = WebSocketContextHolder.getEndpointConfig();
		Session wsSession = WebSocketContextHolder.getWSSession();
		Map<String, Object> userProperties = wsSession != null ? wsSession.getUserProperties()
				: endpointConfig != null ? endpointConfig.getUserProperties() : null;
		if (userProperties != null) {
			HttpSession httpSession = (HttpSession) userProperties.get(HttpSession.class.getName());
			if (httpSession != null) {
				// Read under the same key, ThreadConstants.USER_SESSION_ID, that the
				// thread-variable lookup above uses.
				return (String) httpSession.getAttribute(ThreadConstants.USER_SESSION_ID);
			}
		}
		return null;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<String> getUserGroups() {
		return userGroups;
	}

	/**
	 * Replaces the list itself, so later addUserGroup calls append to the list passed in here.
	 */
	public void setUserGroups(List<String> userGroups) {
		this.userGroups = userGroups;
	}

	public void addUserGroup(String userGroup) {
		userGroups.add(userGroup);
	}

	/**
	 * @return 空闲超时后是否由SessionCheckTask自动结束本会话
	 */
	public boolean getAutoLogout() {
		return autoLogout;
	}

	public void setAutoLogout(boolean autoLogout) {
		this.autoLogout = autoLogout;
	}

	public Date getLoginDate() {
		return loginDate;
	}

	public long getLastCallPrefix() {
		return lastCallPrefix;
	}

	public void setLastCallPrefix(long lastCallPrefix) {
		this.lastCallPrefix = lastCallPrefix;
	}

	public long getLastCallSuffix() {
		return lastCallSuffix;
	}

	public void setLastCallSuffix(long lastCallSuffix) {
		this.lastCallSuffix = lastCallSuffix;
	}

	/**
	 * @return 客户端最近一次出现的时间（毫秒）：最近一次服务调用的开始或结束，还没有调用时为登录时间
	 */
	public long getLastPresenceTime() {
		// Example: prefix 5000 and suffix 0 (first call still running) give 5000; both 0 give the
		// login time.
		long lastCall = Math.max(lastCallPrefix, lastCallSuffix);
		return lastCall > 0 ? lastCall : loginDate.getTime();
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}
}
