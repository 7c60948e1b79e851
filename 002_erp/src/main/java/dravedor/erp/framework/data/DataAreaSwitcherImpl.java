/*
 * Stores the chosen data area as a thread-local property keyed by the thread's session id, and
 * creates that id first when the thread has none. The end call later drops that property. Both
 * calls must run on the same thread, with start coming first.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ThreadLocalManager;

import java.util.UUID;

/**
 * 以当前线程的会话Id为关键字，在ThreadLocalManager中记下正在使用的账套，
 * DataAreaManagerImpl.getCurrentDataArea在没有用户会话时读取它。
 */
public class DataAreaSwitcherImpl implements DataAreaSwitcher {

	/** 登记本对象所用的关键字 */
	private final String key;

	public DataAreaSwitcherImpl(String key) {
		this.key = key;
	}

	@Override
	public void startUsingDataArea(String dataArea) {
		String dravedorSessionId = ThreadLocalManager.getDravedorSessionId();
		// Without a session id the data area would have no key, so a fresh UUID is stored for
		// later reads on this thread.
		if (dravedorSessionId == null) {
			dravedorSessionId = UUID.randomUUID().toString();
			ThreadLocalManager.setDravedorSessionId(dravedorSessionId);
		}
		ThreadLocalManager.setProperty(dravedorSessionId, dataArea);
	}

	@Override
	public void endUsingDataArea(String dataArea) {
		String dravedorSessionId = ThreadLocalManager.getDravedorSessionId();
		// Removal goes by session id only; the dataArea argument does not take part, so only one
		// area is held per id.
		if (dravedorSessionId != null) {
			ThreadLocalManager.removeProperty(dravedorSessionId);
		}
	}
}
