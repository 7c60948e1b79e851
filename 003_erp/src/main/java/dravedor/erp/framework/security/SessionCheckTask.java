/*
 * Scans one data area's sessions and ends those idle too long; each one is first announced with a
 * UserSessionDestroyedEvent, then removed from the session manager.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.UserSessionDestroyedEvent;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.task.DataAreaTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话检查任务（每个账套一个，ERPServerManager每分钟执行一次）：结束本账套中设为自动注销、
 * 且空闲超过MAX_IDLE_TIME的用户会话。正在进行服务调用的会话不算空闲。
 */
public class SessionCheckTask extends DataAreaTask {

	private static Logger log = Logger.getLogger(SessionCheckTask.class);

	/** 自动注销前允许的最长空闲时间：30分钟 */
	static final long MAX_IDLE_TIME = 30 * 60 * 1000L;

	@Override
	protected void execute() {
		UserSessionManager userSessionManager = ObjectContainer.getInstance(UserSessionManager.class, getDataArea());
		if (userSessionManager == null) {
			return;
		}

		long now = System.currentTimeMillis();
		// Copied into a list, so that removing sessions does not change the collection being
		// iterated.
		List<UserSession> sessions = new ArrayList<UserSession>(userSessionManager.getSessions());
		for (UserSession userSession : sessions) {
			// A session whose prefix value is 5 and suffix value is 4 is skipped, however long it
			// has been idle.
			boolean calling = userSession.getLastCallPrefix() > userSession.getLastCallSuffix();
			// Idle for exactly 1,800,000 ms, a session is still kept; at 1,800,001 ms it is ended.
			if (!userSession.getAutoLogout() || calling || now - userSession.getLastPresenceTime() <= MAX_IDLE_TIME) {
				continue;
			}

			log.info(String.format("账套%s中用户%s的会话%s空闲超时，自动注销", getDataArea(), userSession.getUserId(),
					userSession.getUserSessionId()));
			try {
				// 发布用户会话被销毁事件
				ApplicationEventHelper.publishApplicationEvent(new UserSessionDestroyedEvent(userSession));
			} finally {
				// Runs in finally, so the session is removed even when an event listener throws.
				userSessionManager.removeSession(userSession);
			}
		}
	}
}
