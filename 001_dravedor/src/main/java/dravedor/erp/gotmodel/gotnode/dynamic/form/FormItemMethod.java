/*
 * Records one handler method added to a form item, by class entity id, method name and parameter
 * types, and runs it on request. invoke first gets an instance from the class's static util
 * method, then finds the method through getClassMethod and calls it with the given arguments.
 * ERPExceptions thrown inside either call pass through unchanged, while other failures are
 * wrapped.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.cls.DravedorClass;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FormItemMethod {
	private String classEntityId;
	private String methodName;
	private Class<?>[] parameterTypes;

	FormItemMethod(String classEntityId, String methodName, Class<?>[] parameterTypes) {
		this.classEntityId = classEntityId;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
	}

	public String getClassEntityId() {
		return classEntityId;
	}

	public String getMethodName() {
		return methodName;
	}

	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	/**
	 * Searches the class and its superclasses below DravedorClass. The entity class must descend
	 * from DravedorClass. Throws ERPException if no matching method is found.
	 */
	public Method getClassMethod() {
		// The class is resolved by entity id on every call, so nothing is cached in this object.
		Class clazz = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(classEntityId);
		while (clazz != DravedorClass.class) {
			try {
				return clazz.getDeclaredMethod(methodName, parameterTypes);
			} catch (NoSuchMethodException | SecurityException e) {				
			}
			clazz = clazz.getSuperclass();
		}
		throw new ERPException(ERPExceptionType.ERROR,
				String.format("ClassEntity【%s】方法【%s】不存在", classEntityId, methodName));

	}

	public Object invoke(Object... args) {

		Object classInstance;
		try {
			Class clazz = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(classEntityId);
			// util is looked up on the direct superclass of the located class and called with a
			// null receiver, so it must be static there and return the instance the handler runs
			// on.
			Method utilMethod = clazz.getSuperclass().getDeclaredMethod("util");

			classInstance = utilMethod.invoke(null);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {

			// An ERPException raised inside util is rethrown as is, keeping its type and message
			// for the caller.
			if (e instanceof InvocationTargetException
					&& ((InvocationTargetException) e).getTargetException() instanceof ERPException) {
				throw ((ERPException) ((InvocationTargetException) e).getTargetException());
			}

			throw new ERPException(ERPExceptionType.ERROR,
					String.format("执行ClassEnttity【%s】util方法错误", classEntityId), e);
		}

		// Outside the try, so a missing method surfaces as getClassMethod's own ERPException.
		Method method = getClassMethod();

		try {
			return method.invoke(classInstance, args);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			if (e instanceof ERPException)
				throw (ERPException) e;

			// As with util, an ERPException thrown by the handler itself passes through unwrapped.
			if (e instanceof InvocationTargetException
					&& ((InvocationTargetException) e).getTargetException() instanceof ERPException) {
				throw ((ERPException) ((InvocationTargetException) e).getTargetException());
			}

			throw new ERPException(ERPExceptionType.ERROR,
					String.format("执行ClassEnttity【%s】方法【%s】错误", classEntityId, methodName), e);
		}
	}

}
