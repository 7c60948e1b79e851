/*
 * Process-wide static registry built on four concurrent maps: instances by interface, instances by
 * interface and string key, implementation types by interface, and lazily created layered
 * singletons. getInstance only reads what was registered and returns null for anything missing.
 * newInstance and newLayeredInstance build fresh objects reflectively, and getLayeredInstance
 * caches one per class. clear(ClassLoader) prunes the entries tied to one loader; clear(String)
 * empties every map.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对象容器：按接口（以及接口+关键字，如账套名）登记和获取对象实例，按接口登记实现类型，
 * 并按层创建对象（取当前层向下最上层的同名类）。
 */
public final class ObjectContainer {

	/** 按接口登记的实例 */
	private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<Class<?>, Object>();

	/** 按接口+关键字登记的实例 */
	private static final Map<Class<?>, Map<String, Object>> keyedInstances = new ConcurrentHashMap<Class<?>, Map<String, Object>>();

	/** 按接口登记的实现类型 */
	private static final Map<Class<?>, Class<?>> types = new ConcurrentHashMap<Class<?>, Class<?>>();

	/** 按层创建并缓存的实例 */
	private static final Map<Class<?>, Object> layeredInstances = new ConcurrentHashMap<Class<?>, Object>();

	private ObjectContainer() {
	}

	public static void registerInstance(Class<?> interfaceClass, Object instance) {
		// ConcurrentHashMap rejects null, so neither the interface nor the instance may be null.
		instances.put(interfaceClass, instance);
	}

	public static void registerInstance(Class<?> interfaceClass, String key, Object instance) {
		// The inner map is created the first time an interface is used; registering the same key
		// again replaces the earlier instance.
		keyedInstances.computeIfAbsent(interfaceClass, k -> new ConcurrentHashMap<String, Object>()).put(key, instance);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> interfaceClass) {
		return (T) instances.get(interfaceClass);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> interfaceClass, String key) {
		Map<String, Object> map = keyedInstances.get(interfaceClass);
		// A null key returns null here instead of reaching ConcurrentHashMap.get, which would
		// reject it.
		return map == null || key == null ? null : (T) map.get(key);
	}

	public static <T> void registerType(Class<T> interfaceClass, Class<? extends T> instanceClass) {
		types.put(interfaceClass, instanceClass);
	}

	/**
	 * 创建接口登记的实现类型的新实例；未登记时创建该类自身的实例。
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Class<T> interfaceClass) {
		// Falls back to the requested class itself, so newInstance works for any concrete class
		// that has a no-arg constructor.
		Class<?> instanceClass = types.getOrDefault(interfaceClass, interfaceClass);
		return (T) create(instanceClass);
	}

	/**
	 * 以类名经LayerClassLocator从当前层向下定位最上层的同名类，创建其新实例。
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newLayeredInstance(Class<T> layerClass) {
		// A LayerClassLocator must already be registered; only the class name is handed to it.
		Class<?> instanceClass = getInstance(LayerClassLocator.class).getLayerClass(layerClass.getName());
		return (T) create(instanceClass);
	}

	/**
	 * 同newLayeredInstance，但每个类只创建一次，之后返回同一实例。
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getLayeredInstance(Class<T> layerClass) {
		// computeIfAbsent creates at most one instance per class even under concurrent calls. If
		// creation throws, nothing is cached and the next call tries again.
		return (T) layeredInstances.computeIfAbsent(layerClass, k -> newLayeredInstance(k));
	}

	/**
	 * 移除由指定类加载器加载的实例和类型，用于卸载方案或扩展的代码。
	 */
	public static void clear(ClassLoader classLoader) {
		removeLoadedBy(instances, classLoader);
		removeLoadedBy(types, classLoader);
		removeLoadedBy(layeredInstances, classLoader);
		// Keyed maps are pruned one by one; an inner map left empty stays registered under its
		// interface.
		for (Map<String, Object> map : keyedInstances.values()) {
			removeLoadedBy(map, classLoader);
		}
	}

	/**
	 * 清空名为containerName的对象容器的全部缓存；本容器以ObjectContainer的类名命名。
	 */
	public static void clear(String containerName) {
		// Any other name leaves every map untouched.
		if (ObjectContainer.class.getName().equals(containerName)) {
			instances.clear();
			keyedInstances.clear();
			types.clear();
			layeredInstances.clear();
		}
	}

	private static void removeLoadedBy(Map<?, ?> map, ClassLoader classLoader) {
		// ConcurrentHashMap supports removal through its entry-set iterator during iteration
		// without throwing.
		for (Iterator<? extends Map.Entry<?, ?>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<?, ?> entry = iterator.next();
			Object value = entry.getValue();
			// In the types map the value is itself a Class, so that class's loader is compared; in
			// the instance maps the instance's class is used.
			Class<?> valueClass = value instanceof Class ? (Class<?>) value : value.getClass();
			// An entry is removed if its value, or a Class key, was loaded by the given loader.
			// String keys in the keyed maps are judged by value alone.
			if (valueClass.getClassLoader() == classLoader
					|| (entry.getKey() instanceof Class && ((Class<?>) entry.getKey()).getClassLoader() == classLoader)) {
				iterator.remove();
			}
		}
	}

	private static Object create(Class<?> instanceClass) {
		try {
			// Any reflective failure, including a missing no-arg constructor or an exception
			// thrown inside the constructor, becomes an ERPException naming the class.
			return instanceClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException(String.format("创建%s的实例出现错误", instanceClass.getName()), e);
		}
	}
}
