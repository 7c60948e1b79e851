/*
 * Read-only view of a node inside an entity: its ids, its name, its place in the tree and its
 * named properties.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import java.util.List;

public interface InnerNodeDefinition {

	public String getEntityId();

	public String getId();

	public String getName();

	public List<GOTProperty> getProperties();

	/**
	 * Scans the list in order and returns the first property whose name matches, or null when none
	 * matches, which includes a null propertyName.
	 */
	default public GOTProperty getProperty(String propertyName) {
		for (GOTProperty property:getProperties()) {
			if (property.getName().equals(propertyName)) 
				return property;
		}
		return null;
	}

	public String getParentId();

	public String getPrevSiblingId();

}
