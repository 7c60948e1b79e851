/*
 * Holds, for one inner element of a RefEntity, which properties of other entities refer to it. The
 * inner element is located by searching the parent entity's current element for a matching id
 * attribute. References are kept as an owning entity id and a property path, and resolved back to
 * elements on demand, in the same way as in RefEntity.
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
 * 实体的内部元件
 */
public class RefInner {

	/**
	 * 父结点
	 */
	private RefEntity refEntity;

	/**
	 * 内部节点唯一标识，对应实体中节点的 id 属性
	 */
	private String refInnerId;

	// 一个 实体ID 可能引用了当前内部元件的多个属性
	private Map<String, List<String>> refElement;

	public RefInner(RefEntity refEntity, String refInnerId) {
		this.refEntity = refEntity;
		this.refInnerId = refInnerId;
		this.refElement = new HashMap<String, List<String>>();
	}

	public Element getElement() {
		// Finds the first descendant at any depth whose id attribute equals refInnerId; yields
		// null when no such node exists in the entity.
		return (Element) refEntity.getElement().selectSingleNode(String.format(".//*[@id='%s']", refInnerId));
	}

	public String getRefInnerId() {
		return refInnerId;
	}

	public void setRefInnerId(String refInnerId) {
		this.refInnerId = refInnerId;
	}

	public void addRefElement(Element property) {
		// The grandparent of the property is the node holding it; its entity id becomes the key in
		// refElement.
		Element node = property.getParent().getParent();
		Element entityElement = GOTHelper.getEntityElement(node);
		List<String> refPropertyPaths = refElement.get(entityElement.attributeValue("id"));
		if (refPropertyPaths == null) {
			refPropertyPaths = new ArrayList<String>();
			this.refElement.put(entityElement.attributeValue("id"), refPropertyPaths);
		}
		String propertyPath = GOTHelper.getPropertyPath(property);
		// Paths are appended without a duplicate check, so one property can be recorded more than
		// once.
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
		// Skipping absent references keeps the list lookup below from running for an entity id
		// that has no entry.
		if (!containsRefElement(property)) {
			return;
		}
		Element node = property.getParent().getParent();
		Element entityElement = GOTHelper.getEntityElement(node);
		String propertyPath = GOTHelper.getPropertyPath(property);
		List<String> refPropertyPaths = refElement.get(entityElement.attributeValue("id"));
		// List.remove(Object) drops only the first matching path, so a duplicated path needs one
		// call per copy.
		refPropertyPaths.remove(propertyPath);
		if (refPropertyPaths.isEmpty()) {
			// Removing emptied lists keeps containsKey meaning "has at least one reference".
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
				// Each path is evaluated against the referencing entity's current element; stale
				// paths that match nothing are skipped rather than reported.
				Element property = (Element) entityrElement.selectSingleNode(propertyPath);
				if (property != null) {
					refPropertyList.add(property);
				}
			}
		}
		return refPropertyList;
	}

}
