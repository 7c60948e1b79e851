/*
 * Names one column by table and column name; it describes columns read from the database and also
 * addresses a column to check or drop.
 */
package info.dravedor.got;

/**
 * 数据库表的一列
 */
public class TableField {

	private String tableName;

	private String fieldName;

	public TableField(String tableName, String fieldName) {
		this.tableName = tableName;
		this.fieldName = fieldName;
	}

	public String getTableName() {
		return tableName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
