/*
 * Operation kinds handed to Entity constructors: save, delete or sync.
 */
package dravedor.designer.got;

/**
 * 对GOT实体所做的操作
 */
public enum EntityOperation {
	Save, Delete, Sync
}
