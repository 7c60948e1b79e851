package dravedor.erp.framework.core;

/**
 * 扩展库加载接口，负责加载核心扩展、解决方案及解决方案扩展的库。
 */
public interface DravedorBinaryLoader {
	/**
	 * 加载所有扩展库
	 */
	void loadBinarys();

	/**
	 * 加载解决方案的扩展
	 * 
	 * @param solutionName
	 *            要加载的solution的名称
	 */
	void loadSolutionBinary(String solutionName);

	/**
	 * 加载解决方案扩展库
	 * 
	 * @param solutionExtensionName
	 *            要加载的solutionExtension的名称
	 */
	void loadSolutionExtensionBinary(String solutionExtensionName);

}
