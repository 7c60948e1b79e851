package info.dravedor.got.database;

/**
 * 开发数据库：设计器及插件对开发账套数据库所做的表操作
 */
public interface Database {

	/**
	 * 删除表，表不存在时不做任何操作；名称符合忽略规则的表不删除
	 */
	void dropTable(String tableName);

	/**
	 * 关闭数据库连接
	 */
	void close();
}
