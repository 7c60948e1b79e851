package dravedor.erp.framework.core.extension;

/**
 * 方案扩展管理器
 */
public interface SolutionExtensionManager {
	/**
	 * 注册指定的方案扩展实现
	 * @param extensionName 方案扩展名称
	 */
	void registerObjects(String extensionName);

	/**
	 * 初始化指定的方案扩展实现
	 * @param extensionName 方案扩展名称
	 */
	void initialize(String extensionName);

	/**
	 * 销毁方案扩展
	 */
	void destroy();

	/**
	 * 销毁指定的方案扩展实现
	 * @param extensionName 方案扩展名称
	 */
	void destroy(String extensionName);

	/**
	 * 获取指定的方案扩展
	 * @param extensionName 方案扩展名称
	 * @return 指定的方案扩展
	 */
	SolutionExtension getSolutionExtension(String extensionName);
}
