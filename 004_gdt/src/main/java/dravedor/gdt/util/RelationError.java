/*
 * Mutable holder that pairs the property whose reference is wrong with a description; the dialog
 * reads the property to reach its node and entity.
 */
package dravedor.gdt.util;

import dravedor.gdt.layer.upgrade.node.GOTProperty;

/**
 * 节点引用错误：出错的属性（带refentityid的Property）及错误描述
 */
public class RelationError {

	private GOTProperty property;

	private String description;

	public GOTProperty getProperty() {
		return property;
	}

	public void setProperty(GOTProperty property) {
		this.property = property;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
