/*
 * Contract for registering session listeners and reading them back.
 */
package dravedor.erp.framework.security;

import java.util.List;

public interface SessionListenerManager
{
	void addListener(SessionListener listener);
	List<SessionListener> getListeners();
}
