/*
 * Keeps listeners in memory in registration order; both methods lock the instance. Registering one
 * listener twice stores it twice, so it will be notified twice.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class DataAreaListenerManagerImpl implements DataAreaListenerManager {	
	private static Logger log = Logger.getLogger(DataAreaListenerManagerImpl.class);
	
	private List<DataAreaListener> listeners = new ArrayList<DataAreaListener>();
	
	public synchronized void addListener(DataAreaListener listener) {
		log.info(String.format("添加新的账套监听器：%s", listener.getClass().getName()));
		listeners.add(listener);
	}

	public synchronized List<DataAreaListener> getListeners() {
		return listeners;
	}

}
