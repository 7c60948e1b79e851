/*
 * Declares the four IDE set-up steps for a new layer, solution, solution plugin or solution
 * extension, and EclipseProjectManagerImpl implements them.
 */
package dravedor.gdt.core;

/**
 * 管理IDE中的项目资源及相关配置文件。
 * <p>IDE自动管理的资源是有父子关系的，特别是IProject与IResources。大多数情况下都是通过一方对与之关联的另一方的依赖来进行一些管理工作。</p>
 *
 */
public interface IDEProjectManager {

	void createLayer(String layerName);
	void createSolution(String solutionName);
	void createSolutionPlugin(String solutionName, String solutionPluginName);
	void createExtension(String solutionName);
}
