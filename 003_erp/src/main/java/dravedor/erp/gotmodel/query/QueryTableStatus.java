/*
 * Three-valued editing state attached to a query table for the client query screen.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询表在客户端查询界面中的状态：Open可修改，Locked可见不可修改，Hidden不可见
 */
public enum QueryTableStatus {
	Open, Locked, Hidden
}
