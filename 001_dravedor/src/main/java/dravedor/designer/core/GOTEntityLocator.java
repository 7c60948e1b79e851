/*
 * Finds an entity's definition XML file by id or by type and name, and its Java code file by id.
 */
package dravedor.designer.core;

import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

/**
 * GOT实体的定义文件及代码文件定位器
 */
public interface GOTEntityLocator {

	public File getEntityXml(String entityId);

	public File getEntityXml(EntityType entityType, String entityName);

	public File getEntityJava(String entityId);
}
