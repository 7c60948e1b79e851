/*
 * Declares the GOT element store: it looks up dom4j Elements by id, by type and name, or as maps
 * per EntityType or for all types. EntityManagerImpl uses only getEntity and
 * getEntitys(EntityType).
 */
package dravedor.designer.got;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.Map;

import org.dom4j.Element;

public interface GOTManager {
	public void initialize();

	public void destroy();

	public boolean isSafeMode();

	public Element getEntity(String id);

	public Element getEntityByName(EntityType entityType, String name);

	public Map<String, Element> getEntitys(EntityType entityType);

	public Map<String, Element> getEntitys();

	public void addEntity(String type, String entityId);

	public void removeEntity(String type);

	public Map<String, Object> getModelErrors();

}
