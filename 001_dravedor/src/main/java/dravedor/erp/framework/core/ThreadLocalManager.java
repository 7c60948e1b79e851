/*
 * Keeps a string-keyed property map for each thread, so values set earlier on a thread can be read
 * later on the same thread without passing them through calls. Every accessor goes through
 * getThreadProperties, which creates the map lazily. The typed helpers store the session id and
 * the trace id under fixed keys.
 */
package dravedor.erp.framework.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地线程变量管理器，用来存储本线程中的变量
 */
public class ThreadLocalManager {
	private static final ThreadLocal<Map<String, Object>> properties = new ThreadLocal<>();

	/**
	 * Creates and installs a synchronized map the first time a thread asks, so get, set and remove
	 * never see a null map.
	 */
	private static Map<String, Object> getThreadProperties() {
		Map<String, Object> map = properties.get();
		if (map == null) {
			map = Collections.synchronizedMap(new HashMap<String, Object>());
			properties.set(map);
		}

		return map;
	}

	public static Object getProperty(String key) {
		Map<String, Object> map = getThreadProperties();
		return map.get(key);
	}

	public static void setProperty(String key, Object value) {
		Map<String, Object> map = getThreadProperties();
		map.put(key, value);
	}

	public static void removeProperty(String key) {
		Map<String, Object> map = getThreadProperties();
		map.remove(key);
	}

	public static void clear() {
		// Replaces the map with a new empty one rather than removing the thread-local entry, so
		// later calls on this thread start empty.
		properties.set(Collections.synchronizedMap(new HashMap<String, Object>()));
	}

	/**
	 * 设置当前会话Id
	 * @param dravedorSessionId Gongqi会话Id
	 */
	public static void setDravedorSessionId(String dravedorSessionId) {
		setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, dravedorSessionId);
	}

	/**
	 * 移除当前会话Id
	 */
	public static void removeDravedorSessionId() {
		removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
	}

	/**
	 * 获取当前会话Id
	 * @return 当前会话Id
	 */
	public static String getDravedorSessionId() {
		// The cast throws ClassCastException if a non-String value was stored under this key
		// through setProperty.
		return (String)getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
	}

	/**
	 * 设置当前操作的跟踪Id
	 * @param traceId 当前操作的跟踪Id
	 */
	public static void setTraceId(String traceId) {
		setProperty("Dravedor_Trace_Id", traceId);
	}

	/**
	 * 获取当前操作的跟踪Id
	 * @return 当前操作的跟踪Id
	 */
	public static String getTraceId() {
		return (String)getProperty("Dravedor_Trace_Id");
	}
}
