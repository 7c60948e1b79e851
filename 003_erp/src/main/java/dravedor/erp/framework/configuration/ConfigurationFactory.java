/*
 * Turns one XML file into a Configuration tree, with the mode given by the caller or fixed by the
 * one-argument form.
 */
package dravedor.erp.framework.configuration;

import java.io.File;

/**
 * 从XML配置文件构造配置信息。
 */
public interface ConfigurationFactory {

	/**
	 * 以只读模式读取配置文件。
	 */
	Configuration buildConfiguration(File configFile);

	Configuration buildConfiguration(File configFile, ConfigurationMode configurationMode);
}
