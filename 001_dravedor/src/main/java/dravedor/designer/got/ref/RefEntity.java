/*
 * Keeps, for one entity id, the properties of other entities that refer to this entity, plus a
 * RefInner for each referenced inner element keyed by its id. References are stored as an owning
 * entity id and a property path string, not as live elements. getRefElements resolves those paths
 * again against the entity elements GOTManager currently holds, and drops paths that no longer
 * match. Each RefInner keeps its own reference table in the same shape and reaches the entity
 * element through this object.
 */
package dravedor.designer.got.ref;

import dravedor.designer.got.GOTManager;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 引用了实体,内部元件的其他实体的结点
 */
public class RefEntity {

	// 实体id
	private String entityId;

	// 引用了当前实体的其他实体信息，<实体ID,属性路径集合>，一个 实体ID 可能引用了当前实体的多个属性
	private Map<String, List<String>> refElement;
	// 内部元件ID->内部元件，内部元件ID，包括 实体本身，分支ID，内部组件ID
	private Map<String, RefInner> refInners;

	public RefEntity(String entityId) {
		this.entityId = entityId;
		this.refElement = new HashMap<String, List<String>>();
		this.refInners = new HashMap<String, RefInner>();
	}

	public Element getElement() {
		// Looked up again on every call rather than cached, so it reflects the current GOT and may
		// be null when the entity has been removed.
		Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(this.entityId);
		return entityElement;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public void addRefElement(Element property) {
		// The property's grandparent is the node that holds it; the referencing entity and its id
		// are found from that node.
		Element node = property.getParent().getParent();
		Element entityElement = GOTHelper.getEntityElement(node);
		List<String> refPropertyPaths = refElement.get(entityElement.attributeValue("id"));
		if (refPropertyPaths == null) {
			refPropertyPaths = new ArrayList<String>();
			this.refElement.put(entityElement.attributeValue("id"), refPropertyPaths);
		}
		String propertyPath = GOTHelper.getPropertyPath(property);
		// Nothing stops duplicates: adding the same property twice stores its path twice, and one
		// removeRefElement call then takes out only one copy.
		refPropertyPaths.add(propertyPath);
	}

	public boolean containsRefElement(Element property) {
		Element node = property.getParent().getParent();
		Element entityElement = GOTHelper.getEntityElement(node);
		if (refElement.containsKey(entityElement.attributeValue("id"))) {
			String propertyPath = GOTHelper.getPropertyPath(property);
			return refElement.get(entityElement.attributeValue("id")).contains(propertyPath);
		}
		return false;
	}

	public void removeRefElement(Element property) {
		// Returning early means the list lookup below is never reached for an entity id that has
		// no entry.
		if (!containsRefElement(property)) {
			return;
		}
		Element node = property.getParent().getParent();
		Element entityElement = GOTHelper.getEntityElement(node);
		String propertyPath = GOTHelper.getPropertyPath(property);
		List<String> refPropertyPaths = refElement.get(entityElement.attributeValue("id"));
		refPropertyPaths.remove(propertyPath);
		// Empty lists are dropped so that containsKey in containsRefElement stays false once an
		// entity's last reference is gone.
		if (refPropertyPaths.isEmpty()) {
			this.refElement.remove(entityElement.attributeValue("id"));
		}
	}

	public List<Element> getRefElements() {
		List<Element> refPropertyList = new ArrayList<>();
		Iterator<Map.Entry<String, List<String>>> iterator = this.refElement.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<String>> entry = iterator.next();
			Element entityrElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entry.getKey());
			List<String> propertyPaths = entry.getValue();

			for (String propertyPath : propertyPaths) {
				// Paths are evaluated relative to the owning entity element, and paths that no
				// longer match anything are silently left out of the result.
				Element property = (Element) entityrElement.selectSingleNode(propertyPath);
				if (property != null) {
					refPropertyList.add(property);
				}
			}
		}
		return refPropertyList;
	}

	public void putRefInner(String refInnerId, RefInner refInner) {
		this.refInners.put(refInnerId, refInner);
	}

	public RefInner removeRefInner(String refInnerId) {
		return this.refInners.remove(refInnerId);
	}

	public RefInner getRefInner(String refinnerid) {
		return refInners.get(refinnerid);
	}

	/**
	 * Returns the internal map itself, so changes made through it change this entity's
	 * inner-element table.
	 */
	public Map<String, RefInner> getRefInners() {
		return this.refInners;
	}

	public void clearRefInners() {
		refInners.clear();
	}
}
