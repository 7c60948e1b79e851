/*
 * The overloads run from key only up to space, key, value and expiry, and removeAll clears the
 * whole cache. The space is typed Object, so any value can name one.
 */
package dravedor.erp.framework.cache;

import java.util.concurrent.Future;

/**
 * 全局缓存管理。
 * 缓存按空间（space）分组，未指定空间的使用默认空间；expire为过期秒数，不大于0时不设过期时间。
 * 以Future存入的值在第一次get时等待计算完成，之后作为普通值保存。
 */
public interface GlobalCacheManager {

	void put(Object key, Object value);

	void put(Object key, Object value, int expire);

	void put(Object space, Object key, Object value);

	void put(Object space, Object key, Object value, int expire);

	void put(Object space, Object key, Future<?> future);

	void put(Object space, Object key, Future<?> future, int expire);

	Object get(Object key);

	Object get(Object space, Object key);

	Object remove(Object key);

	Object remove(Object space, Object key);

	void removeAll();
}
