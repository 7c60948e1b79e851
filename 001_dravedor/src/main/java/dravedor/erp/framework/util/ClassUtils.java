/*
 * Loads a class by name with the calling thread's context class loader, so the result depends on
 * that loader.
 */
package dravedor.erp.framework.util;

/**
 * 类加载工具
 */
public class ClassUtils {

	/**
	 * 通过当前线程的上下文类加载器加载类（ERPServer和ServiceDispatcher把它设为当前层的类加载器）。
	 */
	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		return Thread.currentThread().getContextClassLoader().loadClass(className);
	}
}
