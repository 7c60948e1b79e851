/*
 * Static facade that fetches GlobalCacheManager from the container on every call. It forwards to
 * the manager's overloads that take a space, passing a Class as the space.
 */
package dravedor.erp.framework.cache;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.concurrent.Future;

/**
 * 全局缓存的静态入口，以类作为缓存空间，委托给容器中的GlobalCacheManager。
 */
public class CacheHelper {

	/**
	 * 取缓存值；值为异步计算时等待其完成
	 */
	public static Object getGlobalCache(Class<?> space, Object key) {
		return ObjectContainer.getInstance(GlobalCacheManager.class).get(space, key);
	}

	/**
	 * 存入异步计算的缓存值，同一key上未完成的计算被取消
	 */
	public static void putGlobalCache(Class<?> space, Object key, Future<?> future) {
		// Routed to the Future overload, so the value is resolved on its first read rather than
		// when it is stored.
		ObjectContainer.getInstance(GlobalCacheManager.class).put(space, key, future);
	}

	/**
	 * 移除缓存值，并取消该key上未完成的计算
	 */
	public static Object removeGlobalCache(Class<?> space, Object key) {
		return ObjectContainer.getInstance(GlobalCacheManager.class).remove(space, key);
	}
}
