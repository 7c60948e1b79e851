package dravedor.designer.services;

import java.util.List;

/**
 * Covers layers, solutions, source plugins and extension layers, all of which are identified by
 * plain String names.
 */
public interface LayerService {
	/**
	 * 获取当前用户正在编辑的layerName
	 * @return
	 */
	public String getCurrentLayer();
	/**
	 * 获取当前系统存在的所有layer
	 * @return
	 */
	public List<String> getLayers();
	/**
	 * 创建一个layer
	 * @param name
	 * @param switchCurrent 是否切换到当前layer
	 */
	public void createLayer(String name, boolean switchCurrent);
	/**
	 * 回收layer
	 * @param oldName
	 * @return
	 */
	public Object recycleLayer(String oldName);
	/**
	 * 导出layer
	 * @param layerName 用户指定的layerName
	 * @param newLayerName 用户设置的新layerName
	 * @param packIncrement 是否只导出增量包
	 */
	public void packLayer(String layerName, String newLayerName, boolean packIncrement);
	/**
	 * 获取当前layer下可编辑的列表
	 * @return
	 */
	public List<String> getCanEditLayerList();
	/**
	 * 获取当前layer下可编辑的方案列表
	 * @return
	 */
	public List<String> getCanEditSolutionList();
	/**
	 * 获取可用于sourcePlugin的方案列表
	 * @return
	 */
	public List<String> getSolutionListForSourcePlugin();
	/**
	 * 获取当前可编辑的solution下的可编辑的sourcePlugin
	 * @param solution
	 * @return
	 */
	public List<String> getCanEditSolutionPluginList(String solution);
	/**
	 * 获取可编辑的扩展层列表
	 * @return
	 */
	public List<String> getCanEditExtensionList();
	/**
	 * 切换编辑范围
	 * @param layerName
	 * @param currentSolution
	 * @param targetSolution
	 * @param packSolution
	 */
	public void switchEditScope(String layerName, String currentSolution, String targetSolution, String packSolution);

}
