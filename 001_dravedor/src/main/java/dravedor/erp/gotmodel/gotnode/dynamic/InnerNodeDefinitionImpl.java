/*
 * Stores a node's identity, tree position and property list; subclasses add properties through
 * addProperty and set the position through the protected setters, while callers only read.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class InnerNodeDefinitionImpl implements InnerNodeDefinition {

	private String entityId; // 所属实体id
	private String innerId;
	private String name;

	protected List<GOTProperty> properties = new ArrayList<>();

	private String parentId;
	private String prevSiblingId;

	public InnerNodeDefinitionImpl(String entityId, String innerId, String name) {
		this.entityId = entityId;
		this.innerId = innerId;
		this.name = name;
	}

	@Override
	public String getEntityId() {
		return entityId;
	}

	@Override
	public String getId() {
		return innerId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<GOTProperty> getProperties() {
		// Read-only view, so callers cannot add or remove entries, but each GOTProperty it returns
		// can still be changed.
		return Collections.unmodifiableList(properties);
	}

	@Override
	public String getParentId() {
		return parentId;
	}

	protected void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Override
	public String getPrevSiblingId() {
		return prevSiblingId;
	}

	protected void setPrevSiblingId(String prevSiblingId) {
		this.prevSiblingId = prevSiblingId;
	}

	/**
	 * Replaces instead of duplicating, so the list keeps one entry per name: an old entry of this
	 * name is removed and a new one appended at the end, and any innerId or reference set on the
	 * old entry is lost.
	 */
	protected GOTProperty addProperty(String name, String value) {
		GOTProperty property = getProperty(name);
		if (property != null)
			properties.remove(property);
		property = new GOTProperty(name, value);
		properties.add(property);
		return property;
	}

}
