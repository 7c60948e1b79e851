/*
 * Base class that keeps sessions in a synchronized map keyed by the thread's session id.
 * Subclasses create and close sessions through getSessionMap.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 以线程标识（ThreadConstants.DRAVEDOR_SESSION_ID）为关键字保存各线程的DravedorSession。
 */
public abstract class DravedorSessionFactoryImpl implements DravedorSessionFactory {

	private Map<String, DravedorSession> sessionMap = Collections.synchronizedMap(new HashMap<String, DravedorSession>());

	protected Map<String, DravedorSession> getSessionMap() {
		return sessionMap;
	}

	@Override
	public DravedorSession getCurrentDravedorSession() {
		// The id is read from the DRAVEDOR_SESSION_ID property. With no id, or no entry under that
		// id, the HashMap lookup returns null.
		return sessionMap.get((String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID));
	}
}
