/*
 * Static runner that opens a session, runs the callback, rolls back any open transaction, and
 * closes the session. On every exit path it restores the thread's session id.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.util.UUID;

/**
 * 在新的DravedorSession中执行回调：执行完后仍未结束的事务被回滚，会话总被关闭。
 * 嵌套在另一次执行中时，回调在新的会话Id下执行，使用外层正在使用的账套，结束后恢复外层的会话Id。
 */
public class DravedorSessionTemplate {
	private static Logger log = Logger.getLogger(DravedorSessionTemplate.class);

	public static Object run(DravedorSessionCallBack callBack) {
		DravedorSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorSessionFactory.class);
		// The call counts as nested only when the thread already has a live session; a bare id
		// with no session does not.
		String outerId = sessionFactory.getCurrentDravedorSession() == null ? null : ThreadLocalManager.getDravedorSessionId();
		String nestedId = UUID.randomUUID().toString();
		if (outerId != null) {
			// Copies what the outer id holds, the data area recorded by DataAreaSwitcherImpl, to
			// the new id, so lookups by the new id find the same area.
			ThreadLocalManager.setProperty(nestedId, ThreadLocalManager.getProperty(outerId));
			ThreadLocalManager.setDravedorSessionId(nestedId);
		}
		DravedorSession dravedorSession;
		try {
			dravedorSession = sessionFactory.newDravedorSession();
		} catch (RuntimeException | Error e) {
			if (outerId != null) {
				ThreadLocalManager.removeProperty(nestedId);
				ThreadLocalManager.setDravedorSessionId(outerId);
			}
			throw e;
		}
		try {
			return callBack.execute();
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new ERPException(e);
		} finally {
			// The inner try/finally ensures the session is closed and the ids are restored even
			// when the rollback itself throws.
			try {
				if (dravedorSession.existsTransaction()) {
					log.warn("关闭DravedorSession前，仍存在未提交事务，回滚该事务！");
					dravedorSession.rollbackTransaction();
				}
			} finally {
				sessionFactory.closeDravedorSession(dravedorSession);
				if (outerId != null) {
					ThreadLocalManager.removeProperty(nestedId);
					ThreadLocalManager.setDravedorSessionId(outerId);
				}
			}
		}
	}
}
