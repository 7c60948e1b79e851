package info.dravedor.got.database;

import java.util.Collection;

/**
 * 开发数据库工厂
 */
public final class DatabaseFactory {

	private DatabaseFactory() {
	}

	/**
	 * 创建经JDBC访问给定数据库的Database，连接在第一次操作时建立
	 * 
	 * @param url JDBC连接地址
	 * @param username 用户名
	 * @param password 密码
	 * @param ignoreRegexs 不由设计器管理的表的名称规则（正则表达式），如act_.*
	 */
	public static Database createDatabase(String url, String username, String password, Collection<String> ignoreRegexs) {
		return new JdbcDatabase(url, username, password, ignoreRegexs);
	}
}
