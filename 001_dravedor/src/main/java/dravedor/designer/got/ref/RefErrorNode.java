/*
 * Turns a property element and an error text into a flat record that says where the property sits.
 * It is on the entity itself (Entity), on a node without an id attribute (Branch), or on a node
 * with an id (Inner). toString joins the fields with commas.
 */
package dravedor.designer.got.ref;

import dravedor.designer.utils.GOTHelper;

import org.dom4j.Element;

/**
 * 一个错误结点,一个属性对应一个结点
 */
public class RefErrorNode {

	enum NodeType {
		Entity, Inner, Branch
	}

	/**
	 * 结点类型 Entity实体属性 Inner内部元件属性 Branch分支属性
	 */
	public NodeType nodeType;

	/**
	 * 实体结点 entityId
	 */
	public String entityId;

	/**
	 * 内部元件结点innerId
	 */
	public String innerId;

	/**
	 * 属性名称
	 */
	public String propertyName;

	public String errorInfo;

	public RefErrorNode(Element property, String errorInfo) {
		Element entityNode = GOTHelper.getEntityElement(property);
		Element currentNode;
		// When the entity element itself is passed, as checkAll does, it counts as the current
		// node and the record becomes Entity.
		if (property == entityNode) {
			currentNode = entityNode;
		} else {
			currentNode = property.getParent().getParent();
		}

		if (entityNode == currentNode) {
			this.nodeType = NodeType.Entity;
			this.entityId = entityNode.attributeValue("id");
			this.innerId = null;
		} else if (currentNode.attribute("id") == null) {
			this.nodeType = NodeType.Branch;
			this.entityId = entityNode.attributeValue("id");
			this.innerId = null;
		} else {
			this.nodeType = NodeType.Inner;
			this.entityId = entityNode.attributeValue("id");
			this.innerId = currentNode.attributeValue("id");
		}
		// Reads the text of the element's Name child, which for an entity element is the entity's
		// own Name child.
		this.propertyName = property.elementText("Name");
		this.errorInfo = errorInfo;
	}

	@Override
	public String toString() {
		return this.nodeType + "," + this.entityId + "," + this.innerId + "," + this.propertyName + "," + errorInfo;
	}
}
