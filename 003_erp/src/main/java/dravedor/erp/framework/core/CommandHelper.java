/*
 * Keeps a thread-safe registry mapping short type names to classes. Type names resolve through
 * that registry before falling back to class loading. It also builds Command objects from a
 * command XML element.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 命令参数类型名与类的对照，以及由XML构造命令。
 */
public final class CommandHelper {

	/**
	 * ConcurrentHashMap lets registration and lookup happen on different threads; null names or
	 * classes throw NullPointerException.
	 */
	private static final Map<String, Class<?>> classTypes = new ConcurrentHashMap<String, Class<?>>();

	public static void addClassType(String typeName, Class<?> classType) {
		// Registering the same name a second time replaces the first class.
		classTypes.put(typeName, classType);
	}

	/**
	 * 登记过的类型名取登记的类，其余按类全名由当前线程的类加载器加载。
	 */
	public static Class<?> getClass(String typeName) throws ClassNotFoundException {
		Class<?> classType = classTypes.get(typeName);
		if (classType != null)
			return classType;
		// Uses the thread's context class loader, and an unknown name throws
		// ClassNotFoundException.
		return Thread.currentThread().getContextClassLoader().loadClass(typeName);
	}

	/**
	 * 由&lt;command classType=".." className=".." methodName=".." returnType=".."&gt;及其
	 * &lt;arg type=".."&gt;值&lt;/arg&gt;子元素构造命令；实例及请求标识取同名属性。
	 */
	public static Command createCommand(Element element) {
		// A null element raises a warning-level ERPException rather than a NullPointerException.
		if (element == null)
			throw new ERPException(ERPExceptionType.WARN, "命令的XML为空");
		Command command = new Command();
		// Missing attributes leave null fields; nothing is validated here.
		command.classType = element.attributeValue("classType");
		command.className = element.attributeValue("className");
		command.instanceType = element.attributeValue("instanceType");
		command.instanceId = element.attributeValue("instanceId");
		command.methodName = element.attributeValue("methodName");
		command.returnType = element.attributeValue("returnType");
		command.requestUUID = element.attributeValue("requestUUID");
		command.argType = new ArrayList<String>();
		command.argValue = new ArrayList<Object>();
		// Each arg child adds one type and one value at the same index. Values stay raw, untrimmed
		// text, so an arg of type int with text 5 adds the String "5".
		for (Object arg : element.elements("arg")) {
			command.argType.add(((Element) arg).attributeValue("type"));
			command.argValue.add(((Element) arg).getText());
		}
		return command;
	}
}
