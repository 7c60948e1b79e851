/*
 * Keeps an in-process cache split into named spaces, each holding either finished values or
 * pending Future computations, with optional per-key expiry in seconds. The overloads without a
 * space argument use a fixed default space. Values live in cacheData and pending futures in
 * cacheDataFetures. get turns a pending future into a stored value by waiting on it and writing
 * the result through put. Deadlines sit in expireKeys, and a daemon timer sweeps them once a
 * second, removing lapsed keys through remove, which also cancels their futures. Writers lock the
 * space object, and some methods also lock the manager itself.
 */
package dravedor.erp.framework.cache;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * 缓存管理存放于内存实现。
 */
public class GlobalCacheManagerMemoryImpl implements GlobalCacheManager {
    
    /** 日志记录器 */
    private static Logger log = Logger.getLogger(GlobalCacheManagerMemoryImpl.class);
    
    /**
     * Space used by every overload that takes no space argument.
     */
    private static final Object DEFAULT_SPACE_KEY = GlobalCacheManagerMemoryImpl.class.getName();
    
    /** 是否使用弱引用，默认关闭这一特性 */
    private boolean weakReference = false;
    
    /**
     * 保存缓存空间对应的缓存数据。
     * 第一级为缓存空间key， 第二级为缓存空间中的实际key
     */
    private Map<Object, Map<Object, Object>> cacheData = new ConcurrentHashMap<Object, Map<Object, Object>>();
    
    /**
     * 异步计算缓存的Feture对象
     * 第一级为缓存空间key， 第二级为缓存空间中的实际key
     */
    private Map<Object, Map<Object, Future<?>>> cacheDataFetures = new ConcurrentHashMap<Object, Map<Object, Future<?>>>();
    
    /**
     * 缓存过期的Key以及过期时间。
     */
    private Map<Object, Map<Object, Long>> expireKeys = new ConcurrentHashMap<Object, Map<Object, Long>>();
    
    /**
     * Daemon timer (second argument true), so it does not keep the JVM running; each manager
     * instance starts its own.
     */
    private Timer checkExpireCacheTimer = new Timer("Global Cache Expire  Check Timer", true);
    
    /**
     * Schedules the expiry sweep with no initial delay and then every 1000 ms, so a key given 5
     * seconds is removed by the first sweep after its deadline, about 5 to 6 seconds after the
     * put.
     */
    public GlobalCacheManagerMemoryImpl() {
        //每秒执行一次，过期检查
        checkExpireCacheTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Every Throwable is caught and logged because an exception escaping a TimerTask
                // cancels the Timer and would stop all later sweeps.
                try {
                    checkExpireKeys();
                } catch (Throwable e) {
                    log.warn("全局缓存过期检查错误", e);
                }

            }
        }, 0, 1000L);
    }
    
    /** 检查过期的Key，并且把过期的key全部删除 */
    private void checkExpireKeys() {
        // One timestamp for the whole sweep, so every deadline is compared against the same
        // instant.
        long timeMills = System.currentTimeMillis();
        Iterator<Map.Entry<Object, Map<Object, Long>>> iterator = expireKeys.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Map<Object, Long>> entry = iterator.next();
            Iterator<Map.Entry<Object, Long>> spaceIterator = entry.getValue().entrySet().iterator();
            while (spaceIterator.hasNext()) {
                Map.Entry<Object, Long> spaceEntry = spaceIterator.next();
                // Strictly earlier than now: a deadline equal to the current millisecond survives
                // until the next sweep.
                if (spaceEntry.getValue().longValue() < timeMills) {
                    log.debug(String.format("Remove Expire Global Cache 【%s  %s】", entry.getKey(), spaceEntry.getKey()));
                    // remove drops both the cached value and any pending future for the key; the
                    // expiry entry is then dropped through the iterator, which ConcurrentHashMap
                    // allows during iteration.
                    remove(entry.getKey(), spaceEntry.getKey());
                    spaceIterator.remove();
                }
            }
            // Done under the space lock, which put also holds while adding a deadline, so a
            // deadline being added is not lost when an empty space map is dropped.
            synchronized (entry.getKey()) {
                if (expireKeys.get(entry.getKey()).isEmpty()) {
                    iterator.remove();
                }
            }
        }
    }
    

    @Override
    public void put(Object key, Object value) {
        put(DEFAULT_SPACE_KEY, key, value);
    }

    @Override
    public void put(Object key, Object value, int expire) {
        put(DEFAULT_SPACE_KEY, key, value, expire);
    }

    @Override
    public synchronized void put(Object space, Object key, Object value) {
        // With expire -1, expireKeys is left untouched, so a deadline set earlier for this key
        // still applies.
        put(space, key, value, -1);
    }

    @Override
    public void put(Object space, Object key, Object value, int expire) {
        // Locks the space object so the space map and expiry map are created once per space even
        // with concurrent writers.
        synchronized (space) {
            if (!cacheData.containsKey(space)) {
                cacheData.put(space, new ConcurrentHashMap<Object, Object>());
            }
            Map<Object, Object> spaceMap = cacheData.get(space);
            // With weakReference on, the value is wrapped, so the collector may clear it and get
            // then returns null for the key.
            if (weakReference) {
                spaceMap.put(key, new WeakReference<Object>(value));
            } else {
                spaceMap.put(key, value);
            }

            // Zero or negative means no deadline; the value stays until removed.
            if (expire > 0) {
                if (!expireKeys.containsKey(space)) {
                    expireKeys.put(space, new ConcurrentHashMap<Object, Long>());
                }
                Map<Object, Long> spaceExpireKeys = expireKeys.get(space);
                // Expiry is in seconds; multiplying by 1000L widens to long so large values do not
                // overflow int, e.g. expire 30 at time 1000000 gives deadline 1030000.
                spaceExpireKeys.put(key, System.currentTimeMillis() + expire * 1000L);
            }
        }
    }

    @Override
    public void put(Object space, Object key, Future<?> future) {
        put(space, key, future, -1);
    }

    @Override
    public void put(Object space, Object key, Future<?> future, int expire) {
        synchronized (space) {
            if (!cacheDataFetures.containsKey(space)) {
                cacheDataFetures.put(space, new ConcurrentHashMap<Object, Future<?>>());
            }

            Map<Object, Future<?>> spaceFutureMap = cacheDataFetures.get(space);
            // An unfinished future already stored for the key is cancelled with interruption
            // before being replaced; a finished one is simply overwritten.
            try {
                Future<?> _future = spaceFutureMap.get(key);
                if (_future != null && !_future.isDone()) {
                    _future.cancel(true);
                }
            } catch (Exception e) {
                // 忽略取消时的异常
            }

            spaceFutureMap.put(key, future);
            if (expire > 0) {
                if (!expireKeys.containsKey(space)) {
                    expireKeys.put(space, new ConcurrentHashMap<Object, Long>());
                }
                Map<Object, Long> spaceExpireKeys = expireKeys.get(space);
                // Same deadline rule as for plain values; when it lapses, the sweep's remove
                // cancels the future if it is still pending.
                spaceExpireKeys.put(key, System.currentTimeMillis() + expire * 1000L);
            }
        }
    }

    @Override
    public Object get(Object key) {
        return get(DEFAULT_SPACE_KEY, key);
    }

    @Override
    public Object get(Object space, Object key) {
        // Pending futures are checked first, so a key with both a future and a value resolves the
        // future and overwrites the value before reading.
        if (cacheDataFetures.containsKey(space)) {
            Map<Object, Future<?>> spaceFutureMap = cacheDataFetures.get(space);
            // Removing before waiting means only this caller waits and stores the result; callers
            // arriving meanwhile skip this branch and read whatever cacheData holds, possibly
            // null.
            Future<?> pendingFuture = spaceFutureMap.remove(key);
            if (pendingFuture != null) {
                Object value;
                try {
                    // Blocks until the computation finishes; interruption or a failed computation
                    // becomes an ERROR-type ERPException.
                    value = pendingFuture.get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("%s.%s缓存异步计算错误", space, key),
                            e);
                }
                // A null or Void result is refused before put, since ConcurrentHashMap cannot
                // store null values.
                if (value == null || value instanceof Void) {
                    throw new ERPException(ERPExceptionType.WARN, String.format("异步缓存%s.%s值错误，值不允许为空", space,
                            key));
                }

                // Stored with no expiry, so a deadline recorded when the future was put stays in
                // expireKeys and now applies to this value.
                put(space, key, value);

                // The space's future map is dropped once empty, under the same space lock that
                // putting a future takes.
                synchronized (space) {
                    if (spaceFutureMap.isEmpty()) {
                        cacheDataFetures.remove(space);
                    }
                }
            }
        }
        Map<Object, Object> spaceMap = cacheData.get(space);
        if (spaceMap != null) {
            Object object = spaceMap.get(key);
            // With the weak flag on, the referent is returned, which is null once collected.
            if (weakReference && object instanceof WeakReference) {
                return ((WeakReference<?>) object).get();
            } else {
                return object;
            }
        } else {
            return null;
        }
    }

    @Override
    public Object remove(Object key) {
        return remove(DEFAULT_SPACE_KEY, key);
    }

    @Override
    public synchronized Object remove(Object space, Object key) {
        if (cacheDataFetures.containsKey(space)) {
            Map<Object, Future<?>> spaceFutureMap = cacheDataFetures.get(space);
            // A null key cancels and drops every pending future in the space; otherwise only that
            // key's future is cancelled and removed.
            if (key == null) {
                Iterator<Map.Entry<Object, Future<?>>> iterator = spaceFutureMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Object, Future<?>> entry = iterator.next();
                    try {
                        entry.getValue().cancel(true);
                    } catch (Exception e) {
                        // 忽略取消时的异常
                    }
                    iterator.remove();
                }
            } else if (spaceFutureMap.containsKey(key)) {
                try {
                    spaceFutureMap.remove(key).cancel(true);
                } catch (Exception e) {
                    // 忽略取消时的异常
                }
            }

            synchronized (space) {
                if (spaceFutureMap.isEmpty()) {
                    cacheDataFetures.remove(space);
                }
            }
        }
        // Returns the removed entry or null when the space or key is absent; with weak references
        // on, the entry is the WeakReference wrapper, not the referent.
        Map<Object, Object> spaceMap = cacheData.get(space);
        if (spaceMap != null && spaceMap.containsKey(key)) {
            return spaceMap.remove(key);
        } else {
            return null;
        }
    }

    @Override
    public synchronized void removeAll() {
        // Cancels every pending future in every space, then clears all values; deadlines in
        // expireKeys stay for the sweep, whose remove then finds nothing to drop.
        Iterator<Map.Entry<Object, Map<Object, Future<?>>>> iterator = cacheDataFetures.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Map<Object, Future<?>>> entry = iterator.next();
            Map<Object, Future<?>> spaceFutureMap = entry.getValue();
            Iterator<Map.Entry<Object, Future<?>>> spaceIterator = spaceFutureMap.entrySet().iterator();
            while (spaceIterator.hasNext()) {
                Map.Entry<Object, Future<?>> spaceEntry = spaceIterator.next();
                try {
                    spaceEntry.getValue().cancel(true);
                } catch (Exception e) {
                    // 忽略取消时的异常
                }
                spaceIterator.remove();
            }
            iterator.remove();
        }
        cacheData.clear();

    }

}
