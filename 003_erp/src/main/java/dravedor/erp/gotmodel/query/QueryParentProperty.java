/*
 * Serializable snapshot of a parent query table's id, names and alias, copied from a QueryTable; a
 * null table leaves every field null.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.io.Serializable;

/**
 * 父表所需要的属性
 * 
 */
public class QueryParentProperty implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 表id */
	public String tableId;
	/** 表名称 */
	public String tableName;
	/** 数据表名称 */
	public String dbTableName;
	/** 别名 */
	public String aliasName;

	public QueryParentProperty() {
	}

	public QueryParentProperty(QueryTable qt) {
		if (qt == null)
			return;
		this.tableId = qt.tableId;
		this.tableName = qt.tableName;
		this.dbTableName = qt.dbTableName;
		this.aliasName = qt.aliasName;
	}
	
	/**
	 * The name is derived from tableName through DatabaseHelper, not taken from the stored
	 * dbTableName.
	 */
	public String getDBTableName() {
		return DatabaseHelper.getTableName(tableName);
	}
	
	/**
	 * Derived from aliasName in the same way as the table name.
	 */
	public String getDBAliasName() {
		return DatabaseHelper.getTableName(aliasName);
	}
}
