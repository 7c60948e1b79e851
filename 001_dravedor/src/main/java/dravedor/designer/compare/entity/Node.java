/*
 * Holds one XML element of a compared entity: its element name, a fallback identifier, its
 * attributes, its Property children and the dom4j element itself. Lookups scan the lists in order
 * and return the first match or null.
 */
package dravedor.designer.compare.entity;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * GOT实体或其内部元件的一个节点：节点类型（元素名）、标识、XML属性及Properties下的各Property
 */
public class Node implements IEntity {

	private String nodeType;

	private String identifier;

	private List<Attribute> attributes = new ArrayList<Attribute>();

	/**
	 * Both lists start empty so lookups work before any setter runs; the setters store the list
	 * they are given in place of these.
	 */
	private List<Property> propertys = new ArrayList<Property>();

	private Element element;

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public void setPropertys(List<Property> propertys) {
		this.propertys = propertys;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	/**
	 * 节点的id属性，没有id属性的节点为其标识
	 */
	public String getId() {
		String id = getAttributeValue("id");
		// An id attribute wins over the identifier: id=7 with identifier X gives 7, and with no id
		// attribute the result is X, which may be null.
		return id == null ? identifier : id;
	}

	/**
	 * 给定名称的XML属性值，没有时返回null
	 */
	public String getAttributeValue(String name) {
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute.getValue();
			}
		}
		return null;
	}

	/**
	 * 给定名称的Property，没有时返回null
	 */
	public Property getProperty(String name) {
		for (Property property : propertys) {
			// The argument is the receiver, so a null name throws, while a Property whose own name
			// is null is just skipped.
			if (name.equals(property.getName())) {
				return property;
			}
		}
		return null;
	}
}
