/*
 * Gives a new data area its own instance of every type recorded in
 * DataAreaObjectContainer.managedTypes. Each instance is built with its no-argument constructor
 * and registered under the area's name.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.util.Map;

/**
 * 新账套创建时，为其创建经DataAreaObjectContainer.registerMultiDataAreaObjects登记过的各类账套对象。
 */
public class DataAreaListenerForManagedTypesImpl implements DataAreaListener {

	@Override
	@SuppressWarnings("unchecked")
	public void onDataAreaCreated(String dataArea) {
		for (Map.Entry<Class<?>, Class<?>> entry : DataAreaObjectContainer.managedTypes.entrySet()) {
			try {
				// The cast lets any value pass registerInstance; registerMultiDataAreaObjects only
				// records implementations of their key type.
				ObjectContainer.registerInstance((Class<Object>) entry.getKey(), dataArea,
						entry.getValue().getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				// The first failure stops the loop, so later types get no instance for this area.
				throw new ERPException(String.format("创建账套%s的%s实例出现错误", dataArea, entry.getValue().getName()), e);
			}
		}
	}

	@Override
	public void onDataAreaIntialized(String dataArea) {
	}
}
