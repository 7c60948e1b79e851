/*
 * Holds one Property of a compared element, with its name, value and XML attributes, plus a
 * first-match lookup by attribute name.
 */
package dravedor.designer.compare.entity;

import java.util.List;

/**
 * GOT元素的一个Property：名称（Name）、值（Value）及其XML属性（如refentityid、refinnerid）
 */
public class Property {

	private String name;

	private String value;

	private List<Attribute> attributes;

	public Property(String name, String value, List<Attribute> attributes) {
		this.name = name;
		this.value = value;
		this.attributes = attributes;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 给定名称的XML属性，没有时返回null
	 */
	public Attribute getAttribute(String name) {
		// The list given to the constructor must be non-null, because it is iterated here as it
		// was stored.
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}
}
