/*
 * Keeps one object per data area for each registered interface. Registration records the
 * implementation type and creates instances for the existing areas. A listener reuses that record
 * for areas created later, and lookups fetch the instance for the current area.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个账套一个实例的对象：实例以账套名为关键字登记在ObjectContainer中。
 */
public final class DataAreaObjectContainer {

	/** 登记过的接口及其实现类型，DataAreaListenerForManagedTypesImpl据此为新账套创建实例 */
	static final Map<Class<?>, Class<?>> managedTypes = new ConcurrentHashMap<Class<?>, Class<?>>();

	/**
	 * 为每个已启用的账套创建一个instanceClass的实例，以账套名为关键字登记在interfaceClass下。
	 */
	public static <T> void registerMultiDataAreaObjects(Class<T> interfaceClass, Class<? extends T> instanceClass) {
		// The type is recorded before the loop, so it is remembered even if creating an instance
		// fails. Registering the same interface again replaces its implementation type.
		managedTypes.put(interfaceClass, instanceClass);
		// Each implementation needs an accessible no-argument constructor; the first failure stops
		// registration for the remaining areas.
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			try {
				ObjectContainer.registerInstance(interfaceClass, dataArea.getName(),
						instanceClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new ERPException(String.format("创建账套%s的%s实例出现错误", dataArea.getName(), instanceClass.getName()), e);
			}
		}
	}

	/**
	 * 当前账套的interfaceClass实例。
	 */
	public static <T> T getCurrentDataAreaInstance(Class<T> interfaceClass) {
		return ObjectContainer.getInstance(interfaceClass, DataAreaHelper.getCurrentDataArea());
	}
}
