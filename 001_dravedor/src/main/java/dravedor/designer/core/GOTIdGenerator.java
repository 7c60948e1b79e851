/*
 * Contract for getting a fresh node id of a given entity type.
 */
package dravedor.designer.core;

import dravedor.erp.gotmodel.core.EntityType;

public interface GOTIdGenerator {

	/**
	 * 为当前编辑层生成给定类型节点的id
	 * @param entityType
	 * @return
	 */
	public String getId(EntityType entityType);
}
