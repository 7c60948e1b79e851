/*
 * Pairs an operation name in opr with an untyped payload in arg for refreshing a tree; the six
 * constants are the operation names, and nothing checks opr against them.
 */
package dravedor.erp.gotmodel.form.plugins.tree;

import java.io.Serializable;

/**
 * 树控件刷新参数
 */
public class TreeRefreshArg implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * 操作命令
	 */
	public String opr;
	
	/**
	 * 参数
	 */
	public Object arg;
	
	public static final String SET_DATA  = "SET_DATA";
	public static final String SET_ICONS = "SET_ICONS"; 
	public static final String ADD_NODE  = "ADD_NODE";
	public static final String DELETE_NODE = "DELETE_NODE";
	public static final String UPDATE_NODE = "UPDATE_NODE";
	public static final String SELECT_NODE  = "SELECT_NODE";
}
