/*
 * Keeps listeners in a copy-on-write list, so getListeners can be iterated while others add
 * listeners.
 */
package dravedor.erp.framework.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerListenerManagerImpl implements ServerListenerManager {

	private final List<ServerListener> listeners = new CopyOnWriteArrayList<ServerListener>();

	@Override
	public void addListener(ServerListener listener) {
		listeners.add(listener);
	}

	@Override
	public List<ServerListener> getListeners() {
		// The live list is returned, not a copy, so adding to it also registers a listener.
		return listeners;
	}
}
