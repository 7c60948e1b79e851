/*
 * Serializable argument for a tree: the data, an expansion depth (defaults to 0) and an optional
 * selected node id (null when none).
 */
package dravedor.erp.gotmodel.form.plugins.tree;

import java.io.Serializable;

public class TreeSetDataArg implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * tree data
	 */
	public Object data;

	/*
	 * 展开工单树节点的深度
	 */
	public int expanddeep = 0;

	/*
	 * 表示是否选中某个节点
	 */
	public String selectedId = null;

}
