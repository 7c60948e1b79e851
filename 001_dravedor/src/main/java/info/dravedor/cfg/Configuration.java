/*
 * Holds the development settings loaded from a properties file, plus a base directory derived from
 * the file's location; until initConfiguration runs, every getter returns null.
 */
package info.dravedor.cfg;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * 开发环境配置：读取Dravedor目录下的conf/environment.cfg（属性文件，UTF-8）。
 * Dravedor目录即配置文件所在conf目录的上级目录。
 */
public final class Configuration {

	private static File basePath;

	private static Properties properties = new Properties();

	private Configuration() {
	}

	public static synchronized void initConfiguration(File configFile) {
		Properties configuration = new Properties();
		// Read through a UTF-8 reader, since Properties.load on a byte stream assumes ISO-8859-1.
		try (Reader reader = new InputStreamReader(new FileInputStream(configFile), "UTF-8")) {
			configuration.load(reader);
		} catch (IOException e) {
			throw new ERPException(String.format("读取配置文件错误：%s", configFile.getAbsolutePath()), e);
		}
		// The settings are swapped in only after a complete load, so a failed read keeps the
		// previous ones.
		properties = configuration;
		// Two levels up from the file: .../Dravedor/conf/environment.cfg gives .../Dravedor.
		basePath = configFile.getAbsoluteFile().getParentFile().getParentFile();
	}

	/**
	 * Dravedor目录
	 */
	public static File getBasePath() {
		return basePath;
	}

	/**
	 * 插件远程对象（RMI）注册的主机
	 */
	public static String getRMIHost() {
		return properties.getProperty("rmi.host");
	}

	/**
	 * 插件远程对象（RMI）注册的端口
	 */
	public static String getRMIPort() {
		return properties.getProperty("rmi.port");
	}
}
