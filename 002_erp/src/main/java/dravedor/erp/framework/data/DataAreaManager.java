/*
 * Tracks data areas by name, including the current and default ones, and enables or disables them.
 */
package dravedor.erp.framework.data;

import java.util.Collection;

/**
 * 管理已启用的账套。
 */
public interface DataAreaManager {

	void initDataAreas();

	Collection<DataArea> getDataAreas();

	DataArea getDataArea(String name);

	String getCurrentDataArea();

	String getDefaultDataArea();

	void enableDataArea(String dataArea);

	void disableDataArea(String dataArea);
}
