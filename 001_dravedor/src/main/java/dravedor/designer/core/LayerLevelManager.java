package dravedor.designer.core;

/**
 * 层级管理器，给出层在层链中的级别
 * @feature 分层
 */
public interface LayerLevelManager {

	/**
	 * 获取层的级别：自根层（1）向上计数，当前层（最上层）的级别等于层链的层数
	 * @param layer 层名称
	 * @return 层级别
	 */
	public int getLayerLevel(String layer);
}
