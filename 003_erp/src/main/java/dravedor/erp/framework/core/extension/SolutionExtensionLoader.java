package dravedor.erp.framework.core.extension;

/**
 * 方案扩展加载器，负责方案扩展的加载、卸载以及扩展模型的重新载入
 * 
 */
public interface SolutionExtensionLoader {

	/**
	 * 加载方案扩展
	 * 
	 * @param solutionExtensionName
	 *            方案扩展名
	 * @return solutionExtension
	 */
	public SolutionExtension loadSolutionExtension(String solutionExtensionName);

	/**
	 * 卸载方案扩展
	 * 
	 * @param solutionExtensionName
	 *            方案扩展名
	 */
	public void unloadSolutionExtension(String solutionExtensionName);

	/**
	 * 重新载入某个模型的扩展模型
	 * 
	 * @param solutionExtensionName
	 *            方案扩展名
	 */
	public void reloadSolutionExtensionModel(String solutionExtensionName);
}
