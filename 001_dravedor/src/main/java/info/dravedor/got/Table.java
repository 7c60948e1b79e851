/*
 * In-memory view of one database table, holding its columns and its indexes; the add methods fill
 * it and the lookups search it by name.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库中的一张表：其列及索引，由Database.readerTable读出
 */
public class Table {

	private String tableName;

	/**
	 * Kept in insertion order; each lookup returns the first match, so a repeated name hides later
	 * entries.
	 */
	private List<TableField> tableFields = new ArrayList<TableField>();

	private List<TableIndex> tableIndexes = new ArrayList<TableIndex>();

	public Table(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void addTableField(TableField tableField) {
		tableFields.add(tableField);
	}

	public void addTableIndex(TableIndex tableIndex) {
		tableIndexes.add(tableIndex);
	}

	/**
	 * 给定名称（不区分大小写）的列，没有时返回null
	 */
	public TableField getTableFieldByName(String fieldName) {
		for (TableField tableField : tableFields) {
			// Ignores case, so ID finds a column read as id; a null argument matches nothing.
			if (tableField.getFieldName().equalsIgnoreCase(fieldName)) {
				return tableField;
			}
		}
		return null;
	}

	/**
	 * 给定名称（不区分大小写）的索引，没有时返回null
	 */
	public TableIndex getTableIndexByName(String indexName) {
		for (TableIndex tableIndex : tableIndexes) {
			if (tableIndex.getIndexName().equalsIgnoreCase(indexName)) {
				return tableIndex;
			}
		}
		return null;
	}
}
