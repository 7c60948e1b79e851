/*
 * Contract for the table, column and index changes made on the development database; callers check
 * existence with exitColumn or exitIndex and call close when done.
 */
package info.dravedor.got.database;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

/**
 * 开发数据库：设计器及插件对开发账套数据库所做的表、列及索引操作。
 * 名称符合忽略规则的表不由设计器管理，对其所做的修改被忽略。
 */
public interface Database {

	/**
	 * 删除表，表不存在时不做任何操作
	 */
	void dropTable(String tableName);

	/**
	 * 读出表的列及索引
	 */
	Table readerTable(String tableName);

	/**
	 * 列是否存在
	 */
	boolean exitColumn(TableField tableField);

	/**
	 * Drops one column; a table matching an ignore rule is left unchanged.
	 */
	void dropColumn(TableField tableField);

	/**
	 * 索引是否存在
	 */
	boolean exitIndex(TableIndex tableIndex);

	void dropIndex(TableIndex tableIndex);

	void createIndex(TableIndex tableIndex);

	/**
	 * 关闭数据库连接
	 */
	void close();
}
