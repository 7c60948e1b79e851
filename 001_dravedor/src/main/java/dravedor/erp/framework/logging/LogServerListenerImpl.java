/*
 * A server listener whose start and stop callbacks both do nothing, so registering it has no
 * effect.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.core.ServerListener;

public class LogServerListenerImpl implements ServerListener {
	public LogServerListenerImpl() {
	}

	@Override
	public void serverStarted() {
	}

	@Override
	public void serverStopping() {
	}
}
