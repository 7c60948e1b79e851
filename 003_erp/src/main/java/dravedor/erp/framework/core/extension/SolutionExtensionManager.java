/*
 * Declares the solution-extension lifecycle: object registration, initializing all deployed
 * extensions or one named extension, destroying all or one, and reloading one.
 */
package dravedor.erp.framework.core.extension;

public interface SolutionExtensionManager {
	
	public void registerObjects();
	
	/**
	 * 初始化方案定义管理器(加载已经部署到extension层的方案扩展包）
	 */
	public void initialize();
	
	/**
	 * 初始化指定的方案扩展
	 */
	public void initializeSolutionExtension(String solutionName);
	
	/**
	 * 销毁所有的方案定义
	 */
	public void destroy();
	
	/**
	 * 销毁指定的方案扩展
	 */
	public void destroySolutionExtension(String solutionName);
	
	/**
	 * 重新加载指定的方案扩展
	 */
	public void reloadSolutionExtension(String solutionName);
	
}
