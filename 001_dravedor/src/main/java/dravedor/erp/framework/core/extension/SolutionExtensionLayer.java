package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.Layer;

/**
 * 方案扩展层
 */
public class SolutionExtensionLayer extends Layer {
	/**
	 * 注册层内对象
	 */
	@Override
	public void registerObjects() {
	}

	/**
	 * 初始化方案扩展层
	 */
	@Override
	public void initialize() {
	}

	/**
	 * 销毁方案扩展层
	 */
	@Override
	public void destroy() {
	}
}
