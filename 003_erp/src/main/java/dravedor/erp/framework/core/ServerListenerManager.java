/*
 * Contract for a registry that takes listeners one at a time and returns them as a list.
 */
package dravedor.erp.framework.core;

import java.util.List;

/**
 * 登记ServerListener，ERPServer按登记顺序通知它们。
 */
public interface ServerListenerManager {

	void addListener(ServerListener listener);

	List<ServerListener> getListeners();
}
