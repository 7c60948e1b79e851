/*
 * Base type for per-layer entry classes. The name is assigned through the package-private setter,
 * and subclasses supply the register, initialize and destroy steps.
 */
package dravedor.erp.framework.core;

/**
 * 层。
 * <p>每一层的层类（dravedor.erp.layers.&lt;层名称&gt;.core.Layer）继承本类，由LayerManager经该层的
 * 类加载器构造，负责注册、初始化及销毁层内对象。
 */
public abstract class Layer
{
	/**
	 * 层名称，由LayerManager在构造层对象后设置
	 */
	private String layerName;

	/**
	 * 获取层名称
	 * 
	 * @return 层名称
	 */
	public String getLayerName()
	{
		return layerName;
	}

	/**
	 * Package-private, so only code in this package can assign the name.
	 */
	void setLayerName(String layerName)
	{
		this.layerName = layerName;
	}

	/**
	 * 注册层内对象
	 */
	public abstract void registerObjects();

	/**
	 * 初始化层
	 */
	public abstract void initialize();

	/**
	 * 销毁层
	 */
	public abstract void destroy();
}
