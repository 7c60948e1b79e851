/*
 * Two overloads create a data area; the shorter one leaves out the driver class and dialect
 * arguments.
 */
package dravedor.erp.framework.data;

/**
 * 创建新账套：生成配置文件、启用账套并通知各DataAreaListener。
 */
public interface DataAreaFactory {

	void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword);

	void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword,
			String dbDriverClass, String dbDialect);
}
