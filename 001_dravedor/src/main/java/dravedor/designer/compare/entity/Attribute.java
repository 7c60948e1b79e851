/*
 * Immutable name and value of one XML attribute, held in the attribute lists of Node and Property.
 */
package dravedor.designer.compare.entity;

/**
 * GOT元素的一个XML属性
 */
public class Attribute {

	private String name;

	private String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
