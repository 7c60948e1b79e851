/*
 * Keeps session listeners in an in-memory list and logs the class of each one added. getListeners
 * returns that same list object, so callers see later additions.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class SessionListenerManagerImpl  implements SessionListenerManager{
	
	private static Logger log = Logger.getLogger(SessionListenerManagerImpl.class);
	
	/**
	 * Keeps the order of addition and allows duplicates.
	 */
	private List<SessionListener> listeners=new ArrayList<SessionListener>();
	
	@Override
	public void addListener(SessionListener listener) {
		log.info(String.format("添加新的账套监听器：%s", listener.getClass().getName()));
		listeners.add(listener);
	}

	@Override
	public List<SessionListener> getListeners() {
		return listeners;
	}

}
