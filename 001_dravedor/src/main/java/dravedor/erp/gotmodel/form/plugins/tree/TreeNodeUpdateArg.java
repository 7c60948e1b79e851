package dravedor.erp.gotmodel.form.plugins.tree;

/**
 * TREE更新节点数据
 */
public class TreeNodeUpdateArg {
	/**
	 * 更新节点的ID
	 */
	public String id;
	
	/**
	 * 新节点JSON数据
	 * {"name":"label","list":[],... }
	 * list : 子节点列表
	 */
	public String data;
}
