package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 经JDBC（DriverManager）访问开发数据库
 */
class JdbcDatabase implements Database {

	private static Logger log = Logger.getLogger(JdbcDatabase.class);

	private final String url;
	private final String username;
	private final String password;
	private final Collection<String> ignoreRegexs;

	private Connection connection;

	JdbcDatabase(String url, String username, String password, Collection<String> ignoreRegexs) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.ignoreRegexs = ignoreRegexs == null ? new ArrayList<String>() : ignoreRegexs;
	}

	@Override
	public synchronized void dropTable(String tableName) {
		if (isIgnored(tableName)) {
			log.info(String.format("表%s不由设计器管理，不删除", tableName));
			return;
		}
		try (Statement statement = getConnection().createStatement()) {
			statement.executeUpdate(String.format("DROP TABLE IF EXISTS `%s`", tableName));
			log.info(String.format("删除表%s", tableName));
		} catch (SQLException e) {
			throw new ERPException(String.format("删除表%s出现错误", tableName), e);
		}
	}

	@Override
	public synchronized void close() {
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException e) {
			log.warn("关闭数据库连接出现错误", e);
		} finally {
			connection = null;
		}
	}

	private Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(url, username, password);
		}
		return connection;
	}

	private boolean isIgnored(String tableName) {
		for (String ignoreRegex : ignoreRegexs) {
			if (tableName.matches(ignoreRegex)) {
				return true;
			}
		}
		return false;
	}
}
