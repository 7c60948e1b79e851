package dravedor.erp.framework.configuration;

/**
 * 可读取配置属性的容器。
 */
public interface ConfigurationContainer {

	/**
	 * 返回属性值，未配置时返回null。
	 */
	String getProperty(String propertyName);
}
