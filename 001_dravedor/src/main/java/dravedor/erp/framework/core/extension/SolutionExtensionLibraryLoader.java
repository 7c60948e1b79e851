package dravedor.erp.framework.core.extension;

/**
 * 方案扩展库加载器
 */
public interface SolutionExtensionLibraryLoader {
	/**
	 * 加载所有方案扩展的JAR包
	 * @param extensionDir 方案扩展包文件夹
	 */
	void loadSolutionExtensionJARs(String extensionDir);
}
