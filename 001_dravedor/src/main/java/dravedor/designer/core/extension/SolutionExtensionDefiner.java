/*
 * Contract for writing the definition file of a solution's extension into a given extension
 * directory, with its version and framework version.
 */
package dravedor.designer.core.extension;

/**
 * 方案扩展定义器，生成扩展模型目录中的Extension.xml
 */
public interface SolutionExtensionDefiner {

	public void defineSolutionExtension(String solutionName, String version, String frameworkVersion,
			String solutionExtensionDir);
}
