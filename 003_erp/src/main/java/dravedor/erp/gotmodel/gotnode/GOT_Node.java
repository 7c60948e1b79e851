/*
 * Root of the model tree, giving every node an id and a name.
 */
package dravedor.erp.gotmodel.gotnode;

public abstract class GOT_Node {
	/**标示符*/
	protected String id;
	
	/**标识符*/
	public String getId() {
		return id;
	}	
	/**名称*/
	protected String name;

	/**名称*/
	public String getName() {
		return name;
	}
	
}
