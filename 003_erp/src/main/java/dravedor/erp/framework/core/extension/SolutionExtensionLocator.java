package dravedor.erp.framework.core.extension;

import java.io.File;

/**
 * Resolves the directories of a solution extension by solution name. Model paths hold GOT XML and
 * resources, and binary paths hold classes and lib jars. Each source root is per solution, with
 * the name's dots turned into folders below it.
 */
public interface SolutionExtensionLocator {

	/**
	 * 获取方案扩展包存放的目录
	 * @return
	 */
	public File getSolutionExtensionsRoot();
	
	/**
	 * 获取方案扩展包（.app.ext），不存在时获取方案扩展的源码目录，都不存在时返回null
	 * @param solutionName
	 * @return
	 */
	public File getSolutionExtensionFile(String solutionName);
	
	/**
	 * 获取方案扩展的模型目录
	 * @param solutionName
	 * @return
	 */
	public File getSolutionExtensionModelDir(String solutionName);
	
	/**
	 * 获取方案源码最终编译输出目录
	 * @param solutionName
	 * @return
	 */
	public File getSolutionExtensionBinaryDir(String solutionName);
	
	/**
	 * 获取方案扩展包的GOT模型目录
	 * @param solutionName
	 * @return
	 */
	public File getSolutionExtensionGOTDir(String solutionName);
	
	/**
	 * 获取方案扩展的资源文件目录
	 * @param solutionName
	 * @return
	 */
	public File getSolutionExtensionResourceDir(String solutionName);
	
	/**
	 * 方案扩展在服务端部署的最终源码目录
	 * @param solutionName
	 * @return
	 */
	public File getSolutionExtensionSourceRootDir(String solutionName);
	
	/**
	 * 方案扩展在服务端部署的最终源码应用层目录
	 * @param solutionName
	 * @return
	 */
	public File getSolutionExtensionSourceDir(String solutionName);
	
	/**
	 * 方案扩展在客户端部署的最终源码目录
	 * @param solutionName
	 * @return
	 */
	public File getSolutionExtensionClientSourceRootDir(String solutionName);
	
	/**
	 * 方案扩展在客户端部署的最终源码应用层目录
	 * @param solutionName
	 * @return
	 */
	public File getSolutionExtensionClientSourceDir(String solutionName);
	
	/**
	 * 方案扩展的Lib目录
	 * @param solutionName
	 * @return
	 */
	public File getSolutionExtensionLibDir(String solutionName);
	
	/**
	 * 方案扩展的字节码目录
	 * @param solutionName
	 * @return
	 */
	public File getSolutionExtensionClassesDir(String solutionName);
}
