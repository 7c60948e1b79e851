/*
 * Per-condition UI state, with the same three constants as QueryTableStatus.
 */
package dravedor.erp.gotmodel.query;

/**
 * 条件项在客户端查询界面中的状态：Open可修改，Locked可见不可修改，Hidden不可见；三者都参与查询
 */
public enum QueryWhereStatus {
	Open, Locked, Hidden
}
