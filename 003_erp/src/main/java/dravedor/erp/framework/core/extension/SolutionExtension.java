/*
 * Serves as the base class for a solution extension, holding its solution and definition through
 * package-private setters. Subclasses implement three hooks: registering objects in the container,
 * initialization such as creating tables, and releasing timers or threads on destroy.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.solution.Solution;

/**
 * 方案扩展基本类，创建方案扩展类需要扩展这个基类;
 */
public abstract class SolutionExtension {

	private Solution solution;

	public Solution getSolution() {
		return solution;
	}

	void setSolution(Solution solution) {
		this.solution = solution;
	}

	private SolutionExtensionDefinition solutionExtensionDefinition;

	public SolutionExtensionDefinition getSolutionExtensionDefinition() {
		return solutionExtensionDefinition;
	}

	void setSolutionExtensionDefinition(SolutionExtensionDefinition extensionDefinition) {
		this.solutionExtensionDefinition = extensionDefinition;
	}

	/**
	 * 向对象容器中注册业务对象
	 */
	public abstract void registerObjects();

	/**
	 * 初始化扩展,例如:创建数据库表等 一般用于数据库的操作等初始化工作
	 */
	public abstract void initialize();

	/**
	 * 方案销毁时，如果有销毁工作，
	 * 例如二次开发类的定时器，线程等内存中运行的操作，需要在destroy方法中做销毁处理，否则不会被内存回收
	 */
	public abstract void destroy();
}
