/*
 * Base for model nodes, holding id, name and created and modified layer values that are exposed
 * only through getters.
 */
package dravedor.erp.gotmodel.gotnode;

public abstract class GOT_Node {

	protected String id;

	protected String name;

	protected String createdLayer;
	protected String modifiedLayer;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCreatedLayer() {
		return createdLayer;
	}

	public String getModifiedLayer() {
		return modifiedLayer;
	}
}
