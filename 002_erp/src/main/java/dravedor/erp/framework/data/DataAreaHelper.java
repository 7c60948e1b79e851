/*
 * Resolves the current data area's name through DataAreaManager and fetches the per-data-area
 * object registered under that name.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 当前账套及其对象的便捷访问。
 */
public final class DataAreaHelper {

	public static String getCurrentDataArea() {
		return ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
	}

	public static <T> T getInstance(Class<T> interfaceClass) {
		return DataAreaObjectContainer.getCurrentDataAreaInstance(interfaceClass);
	}
}
