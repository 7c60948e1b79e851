/*
 * Keeps user sessions in a concurrent map keyed by session id, so several threads can look them
 * up, add them and remove them; the sessions last only as long as this JVM.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.logging.Logger;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本机内存中的用户会话，每个账套一个实例（ERPServerManager按账套登记）。
 */
public class H5SessionManagerImpl implements UserSessionManager {

	private static Logger log = Logger.getLogger(H5SessionManagerImpl.class);

	private final Map<String, UserSession> sessions = new ConcurrentHashMap<String, UserSession>();

	@Override
	public UserSession getSession(String userSessionId) {
		// ConcurrentHashMap rejects null keys, so a null id has to return here before it reaches
		// get.
		if (userSessionId == null) {
			return null;
		}
		return sessions.get(userSessionId);
	}

	@Override
	public UserSession getCurrentSession() {
		return getSession(UserSession.currentUserSessionId());
	}

	/**
	 * 登记会话。用户会话在HTTP请求中登记时，会话ID同时记入该请求的HttpSession，
	 * 以后经同一HttpSession握手的WebSocket据此找到用户会话。
	 */
	@Override
	public void registerNewSession(UserSession userSession) {
		sessions.put(userSession.getUserSessionId(), userSession);
		log.debug(String.format("登记用户会话：%s %s", userSession.getUserId(), userSession.getUserSessionId()));

		HttpContext httpContext = HttpContext.current();
		// Only User sessions are written to the HttpSession, and only when called inside an HTTP
		// request; getSession(true) creates the HttpSession if none exists yet.
		if (userSession.getSessionType() == SessionType.User && httpContext != null && httpContext.getRequest() != null) {
			httpContext.getRequest().getSession(true).setAttribute(ThreadConstants.USER_SESSION_ID, userSession.getUserSessionId());
		}
	}

	@Override
	public void removeSession(UserSession userSession) {
		if (userSession == null) {
			return;
		}
		if (sessions.remove(userSession.getUserSessionId()) != null) {
			log.debug(String.format("移除用户会话：%s %s", userSession.getUserId(), userSession.getUserSessionId()));
		}
	}

	@Override
	public Collection<UserSession> getSessions() {
		// Returns the map's live view, not a copy, so a caller that removes sessions while
		// iterating, as SessionCheckTask does, must copy it first.
		return sessions.values();
	}
}
