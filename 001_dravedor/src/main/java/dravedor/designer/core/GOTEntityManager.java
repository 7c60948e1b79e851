package dravedor.designer.core;

import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

/**
 * 设计器的GOT实体管理：实体id及名称的约定，按实体类型构造被编辑的实体
 */
public interface GOTEntityManager {

	/**
	 * 实体id对应的实体类型：id（方案实体为最后一个"."之后的部分）的前两位为类型码
	 */
	public EntityType getEntityType(String entityId);

	/**
	 * 是否方案（方案插件、扩展）中的实体id，形如&lt;方案名称&gt;.&lt;序号&gt;
	 */
	public boolean isSolutionEntityId(String entityId);

	/**
	 * 实体的简单名称：方案实体名称中最后一个"."之后的部分，层中实体为名称本身
	 */
	public String getEntitySimpleName(String entityName);

	/**
	 * 按实体类型构造被编辑的实体
	 */
	public Entity getEntity(EntityOperation operation, EntityType entityType, Document document);
}
