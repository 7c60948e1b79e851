package dravedor.erp.framework.core;

/**
 * 层管理器，负责层链中各层的层对象：注册层内对象、初始化及销毁各层。
 */
public interface LayerManager
{
	/**
	 * 获取当前层（层链的最上层）的层对象
	 * 
	 * @return 当前层的层对象
	 */
	Layer getCurrentLayer();

	/**
	 * 自根层向上依次注册各层的层内对象
	 */
	void registerObjects();

	/**
	 * 自根层向上依次初始化各层
	 */
	void initLayers();

	/**
	 * 自当前层向下依次销毁各层
	 */
	void destroyLayers();
}
