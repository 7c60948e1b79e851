package dravedor.designer.core;

import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Element;

/**
 * 分层实体管理器，有别于普通的实体管理器，它管理多分层、多用户实体
 * @feature 分层，分层后的entity管理器
 */
public interface LayeredEntityManager {

	/**
	 * 判断给定的实体是否位于层中
	 * @param entityType
	 * @param entityId
	 * @param layer
	 * @return
	 */
	public boolean isEntityInLayer(EntityType entityType,String entityId,String layer);
	
	/**
	 * 获得给定实体所在的下层
	 * @param entityType
	 * @param entityId
	 * @return
	 */
	public String getEntityUnderlyingLayer(EntityType entityType,String entityId);
	

	/**
	 * 获取给定Layer层下给定实体的定义节点
	 * @param layer
	 * @param entityType
	 * @param entityId
	 * @return
	 */
	public Element getEntity(String layer,EntityType entityType,String entityId);
	/**
	 * 获取可还原的实体节点
	 * @param entityType
	 * @param entityId
	 * @return
	 */
	public Element getRevertalbeEntity(EntityType entityType,String entityId);
}
