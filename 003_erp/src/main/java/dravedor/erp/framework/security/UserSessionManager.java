/*
 * Registry of one data area's UserSession objects, addressed by session id; UserSession.current()
 * reaches the right one through DataAreaObjectContainer.
 */
package dravedor.erp.framework.security;

import java.util.Collection;

/**
 * 一个账套的用户会话。
 */
public interface UserSessionManager {

	/**
	 * @return 会话ID对应的会话，没有时为null
	 */
	UserSession getSession(String userSessionId);

	/**
	 * @return 当前线程所属的会话（见UserSession.current()），不在本账套时为null
	 */
	UserSession getCurrentSession();

	void registerNewSession(UserSession userSession);

	void removeSession(UserSession userSession);

	/**
	 * @return 本账套现有的全部会话
	 */
	Collection<UserSession> getSessions();
}
