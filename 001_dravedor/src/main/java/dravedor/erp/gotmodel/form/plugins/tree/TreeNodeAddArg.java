package dravedor.erp.gotmodel.form.plugins.tree;

import java.io.Serializable;

/**
 * 树 增加节点
 */
public class TreeNodeAddArg implements Serializable{
	/**
	 * Fixed version id; changing it stops previously serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 新节点Id
	 */
	public String id;
	
	/**
	 * 新节点JSON数据
	 * {"name":"label","list":[],... }
	 * list : 子节点列表
	 */
	public String data;
}
