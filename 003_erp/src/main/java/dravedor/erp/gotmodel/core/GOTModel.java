/*
 * Contract for model objects that a client opens, with every member defaulted. The name is
 * resolved by LayeredGOTEntityManager from the implementing class, and both init hooks do nothing
 * unless overridden.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 客户端打开的GOT模型对象（窗体、窗体数据源、报表）
 */
public interface GOTModel {

	/**
	 * GOT实体名称，默认由模型类的类名得出（如Form_Cust为Cust）
	 */
	default String getName() {
		return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(getClass());
	}

	/**
	 * 初始化之前执行；默认不做处理
	 */
	default Object beforeInit() {
		return null;
	}

	/**
	 * 初始化之后执行；默认没有返回给客户端的结果
	 */
	default CommandResult afterInit(CommandArg arg) {
		return null;
	}
}
