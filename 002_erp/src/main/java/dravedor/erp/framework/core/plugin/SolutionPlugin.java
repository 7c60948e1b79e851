package dravedor.erp.framework.core.plugin;

/**
 * 方案插件基本类，方案插件的实现类需要扩展这个基类
 */
public abstract class SolutionPlugin {

	/**
	 * 向对象容器中注册业务对象
	 */
	public abstract void registerObjects();

	/**
	 * 初始化方案插件
	 */
	public abstract void initialize();

	/**
	 * 销毁方案插件
	 */
	public abstract void destroy();
}
