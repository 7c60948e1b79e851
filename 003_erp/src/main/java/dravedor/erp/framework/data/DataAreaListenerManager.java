/*
 * Contract for registering data-area listeners and reading the registered ones back.
 */
package dravedor.erp.framework.data;

import java.util.List;

public interface DataAreaListenerManager {
	public void addListener(DataAreaListener listener);
	public List<DataAreaListener> getListeners();
}
