/*
 * Designer-facing contract for editing GOT entities passed as XML text, plus the main menu order;
 * String results follow ProjectConst, "true" meaning success.
 */
package dravedor.designer.got;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;

/**
 * 设计器的GOT实体管理：以实体的XML保存、单独更新、提升、删除、同步实体，保存及读取主菜单顺序。
 * 结果文本见ProjectConst，"true"为成功。
 */
public interface EntityManager {

	public String saveEntity(String xml);

	public String updateEntityAlone(String xml);

	public String promoteEntity(String xml);

	public String deleteEntity(String xml);

	public void saveMenuOrder(List<String> menuOrders);

	public List<String> getMenuOrder();

	public String syncEntity(String xml);

	public String syncEntitys(EntityType entityType);
}
