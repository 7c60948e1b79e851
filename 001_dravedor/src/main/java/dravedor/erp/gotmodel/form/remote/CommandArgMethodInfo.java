/*
 * Describes a Form method that the client may call, sent with the Form definition. setInfo fills
 * it from a declared Method, setAutoDefault resolves an already set methodName against the form or
 * one of its data sources, and isInList looks for a name in a list. Because method is transient,
 * it is null again after deserialization.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 客户端可调用的Form方法的信息，随Form定义下发
 */
public class CommandArgMethodInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 方法名称；FormDataSource的方法为"数据源别名.方法名称"
	 */
	public String methodName;
	/**
	 * 调用时客户端是否提交数据组的数据
	 */
	public boolean fetchOption;
	/**
	 * 调用时客户端提交的编辑器值，"all"为全部编辑器
	 */
	public String editors;
	/**
	 * 是否在加载Form时预先执行，结果随Form下发(FormPrefetchCommandResult)
	 */
	public boolean prefetch;
	/**
	 * 对应的方法，不参与序列化
	 */
	public transient Method method;

	/**
	 * 由Form或FormDataSource中声明的方法设置，调用时提交数据组数据及全部编辑器值
	 */
	public void setInfo(Object instance, Method method) {
		this.method = method;
		if (instance instanceof FormDataSource) {
			this.methodName = ((FormDataSource) instance).alias + "." + method.getName();
		} else {
			this.methodName = method.getName();
		}
		this.fetchOption = true;
		this.editors = "all";
	}

	/**
	 * 已设置methodName的框架方法：从form(或"数据源别名."对应的数据源)中取同名的public方法
	 */
	public void setAutoDefault(DravedorForm form) {
		Object instance = form;
		String name = methodName;
		// A dot splits the alias from the method name: "orders.save" looks up data source "orders"
		// and searches it for "save", while a name without a dot is searched on the form itself.
		int index = methodName.indexOf('.');
		if (index != -1) {
			instance = form.formDataSource(methodName.substring(0, index));
			name = methodName.substring(index + 1);
		}
		// An unknown alias returns early and leaves method as it was.
		if (instance == null) {
			return;
		}
		for (Method m : instance.getClass().getMethods()) {
			// getMethods returns public and inherited methods in no fixed order, so with overloads
			// it is unspecified which one is kept.
			if (m.getName().equals(name)) {
				this.method = m;
				return;
			}
		}
	}

	public static boolean isInList(List<CommandArgMethodInfo> list, String methodName) {
		if (list == null) {
			return false;
		}
		for (CommandArgMethodInfo mi : list) {
			if (mi.methodName != null && mi.methodName.equals(methodName)) {
				return true;
			}
		}
		return false;
	}
}
