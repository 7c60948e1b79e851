package dravedor.erp.framework.configuration;

/**
 * 配置信息。对应配置文件的根元素，根元素名为其模块名，各配置节挂在其下。
 */
public class Configuration extends ConfigurationSection {

	/**
	 * @param rootName 根元素名
	 * @param configurationMode 配置模式
	 */
	public Configuration(String rootName, ConfigurationMode configurationMode) {
		super(rootName, configurationMode);
	}

}
