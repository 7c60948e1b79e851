/*
 * Mutable description of one index: its name and table, whether it is the primary key or unique,
 * and its columns in index order. JdbcDatabase builds these when reading a table and turns them
 * back into DDL in createIndex and dropIndex.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库表的一个索引（主键为名称PRIMARY的索引）及其按顺序的各列
 */
public class TableIndex {

	private String indexId;

	private String indexName;

	/**
	 * When true, createIndex and dropIndex use the PRIMARY KEY forms and ignore the index name and
	 * the unique flag.
	 */
	private boolean primarykey;

	private String tableId;

	private String tableName;

	private boolean unique;

	/**
	 * Order matters: createIndex lists the columns in this order.
	 */
	private List<String> indexFields = new ArrayList<String>();

	public String getIndexId() {
		return indexId;
	}

	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public boolean isPrimarykey() {
		return primarykey;
	}

	public void setPrimarykey(boolean primarykey) {
		this.primarykey = primarykey;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	/**
	 * Returns the live list, so changes made through it change this index.
	 */
	public List<String> getIndexFields() {
		return indexFields;
	}

	public void addIndexField(String indexField) {
		indexFields.add(indexField);
	}
}
