package dravedor.erp.layers.sys.core;

import dravedor.erp.framework.logging.Logger;

/**
 * sys层的层类：系统层，层链的根，注册系统层提供的对象。
 */
public class Layer extends dravedor.erp.framework.core.Layer {

	private static Logger log = Logger.getLogger(Layer.class);

	@Override
	public void registerObjects() {
	}

	@Override
	public void initialize() {
		log.info("sys层初始化完成");
	}

	@Override
	public void destroy() {
		log.info("sys层已销毁");
	}
}
