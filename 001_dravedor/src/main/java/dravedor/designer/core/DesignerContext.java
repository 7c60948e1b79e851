package dravedor.designer.core;

/**
 * 设计器环境：当前编辑的层、方案、方案插件及编辑用户
 */
public interface DesignerContext {

	/**
	 * 当前编辑层
	 */
	public String getEditLayer();

	/**
	 * 当前编辑方案，编辑层为方案层、方案插件层或扩展层时有值
	 */
	public String getEditSolution();

	/**
	 * 当前编辑的方案插件，编辑层为方案插件层时有值
	 */
	public String getEditSolutionPlugin();

	/**
	 * 当前编辑用户
	 */
	public String getEditUserId();
}
