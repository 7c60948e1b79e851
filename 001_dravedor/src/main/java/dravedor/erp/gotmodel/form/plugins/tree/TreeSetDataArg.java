/*
 * Data for replacing a tree's content; the constructor starts with expand depth 0 and no expanded
 * or selected node id.
 */
package dravedor.erp.gotmodel.form.plugins.tree;

import java.io.Serializable;

public class TreeSetDataArg implements Serializable{
	private static final long serialVersionUID = 1L;
	public Object data;
	public int expanddeep;
	public String expandNodeId;
	public String selectedId;
	
	public TreeSetDataArg() {
		this.expanddeep=0;
		this.expandNodeId = null;
		this.selectedId = null;
	}
}
