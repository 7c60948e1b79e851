/*
 * Moves the designer's edit scope to a layer, a solution, a solution plugin or an extension, each
 * for a given user id.
 */
package dravedor.designer.core;

/**
 * 切换设计器环境的编辑范围
 */
public interface DesignerContextSwitcher {

	public void switchEditLayer(String layerName, String userId);

	public void switchEditSolution(String solutionName, String userId);

	public void switchEditSolutionPlugin(String solutionName, String solutionPluginName, String userId);

	public void switchEditExtension(String solutionName, String userId);
}
