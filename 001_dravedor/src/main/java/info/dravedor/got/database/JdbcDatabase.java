/*
 * Implements Database over one JDBC connection that is opened on first use, issuing DDL with
 * backquoted names. Reads go through DatabaseMetaData and build Table, TableField and TableIndex
 * objects. Changes go through execute, which first checks the table name against the ignore
 * patterns. Every public method is synchronized, so calls use the shared connection one at a time;
 * close drops it, and the next call opens a new one.
 */
package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 经JDBC（DriverManager）访问开发数据库
 */
class JdbcDatabase implements Database {

	private static Logger log = Logger.getLogger(JdbcDatabase.class);

	private final String url;
	private final String username;
	private final String password;
	private final Collection<String> ignoreRegexs;

	/**
	 * Opened by getConnection on first use and reset to null by close.
	 */
	private Connection connection;

	JdbcDatabase(String url, String username, String password, Collection<String> ignoreRegexs) {
		this.url = url;
		this.username = username;
		this.password = password;
		// A null pattern list means no table is ignored.
		this.ignoreRegexs = ignoreRegexs == null ? new ArrayList<String>() : ignoreRegexs;
	}

	@Override
	public synchronized void dropTable(String tableName) {
		// IF EXISTS makes a missing table a no-op instead of an error.
		execute(tableName, String.format("DROP TABLE IF EXISTS `%s`", tableName));
	}

	/**
	 * 经JDBC元数据读出表的列及索引，索引的列按其在索引中的顺序
	 */
	@Override
	public synchronized Table readerTable(String tableName) {
		Table table = new Table(tableName);
		try {
			DatabaseMetaData metaData = getConnection().getMetaData();
			// The connection's current catalog limits the lookup to the connected database.
			String catalog = getConnection().getCatalog();
			try (ResultSet columns = metaData.getColumns(catalog, null, tableName, null)) {
				while (columns.next()) {
					table.addTableField(new TableField(tableName, columns.getString("COLUMN_NAME")));
				}
			}
			// Groups the rows (one per index column) by index name. Insertion order keeps the
			// indexes in result order, and JDBC orders rows by ordinal position within an index,
			// so the columns come out in index order. Example: idx_ab on (a, b) gives two rows and
			// one TableIndex with fields [a, b].
			Map<String, TableIndex> indexes = new LinkedHashMap<String, TableIndex>();
			// unique=false returns all indexes, not only the unique ones; approximate=false asks
			// for exact results.
			try (ResultSet indexColumns = metaData.getIndexInfo(catalog, null, tableName, false, false)) {
				while (indexColumns.next()) {
					String indexName = indexColumns.getString("INDEX_NAME");
					// Statistics rows carry no index name and are skipped.
					if (indexName == null) {
						continue;
					}
					TableIndex tableIndex = indexes.get(indexName);
					if (tableIndex == null) {
						tableIndex = new TableIndex();
						tableIndex.setIndexName(indexName);
						tableIndex.setTableName(tableName);
						// The primary key is recognised only by the index name PRIMARY.
						tableIndex.setPrimarykey("PRIMARY".equals(indexName));
						// The unique flag is taken from the first row of each index.
						tableIndex.setUnique(!indexColumns.getBoolean("NON_UNIQUE"));
						indexes.put(indexName, tableIndex);
					}
					tableIndex.addIndexField(indexColumns.getString("COLUMN_NAME"));
				}
			}
			for (TableIndex tableIndex : indexes.values()) {
				table.addTableIndex(tableIndex);
			}
			return table;
		} catch (SQLException e) {
			throw new ERPException(String.format("读取表%s出现错误", tableName), e);
		}
	}

	@Override
	public synchronized boolean exitColumn(TableField tableField) {
		// Reads the whole table on every call; a missing table has no columns, so the result is
		// false.
		return readerTable(tableField.getTableName()).getTableFieldByName(tableField.getFieldName()) != null;
	}

	@Override
	public synchronized void dropColumn(TableField tableField) {
		execute(tableField.getTableName(), String.format("ALTER TABLE `%s` DROP COLUMN `%s`", tableField.getTableName(),
				tableField.getFieldName()));
	}

	@Override
	public synchronized boolean exitIndex(TableIndex tableIndex) {
		return readerTable(tableIndex.getTableName()).getTableIndexByName(tableIndex.getIndexName()) != null;
	}

	@Override
	public synchronized void dropIndex(TableIndex tableIndex) {
		// A primary key is removed with ALTER TABLE because it is not dropped by name.
		if (tableIndex.isPrimarykey()) {
			execute(tableIndex.getTableName(), String.format("ALTER TABLE `%s` DROP PRIMARY KEY", tableIndex.getTableName()));
		} else {
			execute(tableIndex.getTableName(), String.format("DROP INDEX `%s` ON `%s`", tableIndex.getIndexName(), tableIndex.getTableName()));
		}
	}

	@Override
	public synchronized void createIndex(TableIndex tableIndex) {
		StringBuilder columns = new StringBuilder();
		for (String indexField : tableIndex.getIndexFields()) {
			// Builds a backquoted list: fields [a, b] give `a`,`b`.
			columns.append(columns.length() == 0 ? "" : ",").append('`').append(indexField).append('`');
		}
		if (tableIndex.isPrimarykey()) {
			execute(tableIndex.getTableName(), String.format("ALTER TABLE `%s` ADD PRIMARY KEY (%s)", tableIndex.getTableName(), columns));
		} else {
			// Example: a unique index uk_code on t(code) gives CREATE UNIQUE INDEX `uk_code` ON
			// `t` (`code`).
			execute(tableIndex.getTableName(), String.format("CREATE %sINDEX `%s` ON `%s` (%s)", tableIndex.isUnique() ? "UNIQUE " : "",
					tableIndex.getIndexName(), tableIndex.getTableName(), columns));
		}
	}

	@Override
	public synchronized void close() {
		// There is nothing to close if no operation has opened a connection.
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException e) {
			log.warn("关闭数据库连接出现错误", e);
		} finally {
			// Cleared even when close fails, so the next call opens a new connection.
			connection = null;
		}
	}

	private Connection getConnection() throws SQLException {
		// Also reopens a connection that has been closed.
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(url, username, password);
		}
		return connection;
	}

	/**
	 * 执行修改给定表的语句；表名符合忽略规则时不执行
	 */
	private void execute(String tableName, String sql) {
		// Only statements that change a table are filtered; reads are never skipped.
		if (isIgnored(tableName)) {
			log.info(String.format("表%s不由设计器管理，忽略：%s", tableName, sql));
			return;
		}
		try (Statement statement = getConnection().createStatement()) {
			statement.executeUpdate(sql);
			// Logged only after the statement succeeds; a failure is rethrown with the SQL text.
			log.info(sql);
		} catch (SQLException e) {
			throw new ERPException(String.format("执行%s出现错误", sql), e);
		}
	}

	private boolean isIgnored(String tableName) {
		for (String ignoreRegex : ignoreRegexs) {
			// String.matches requires the whole name to match: act_.* matches act_ru_task but not
			// xact_log.
			if (tableName.matches(ignoreRegex)) {
				return true;
			}
		}
		return false;
	}
}
