/*
 * Contract for saving a Configuration tree back to an XML file.
 */
package dravedor.erp.framework.configuration;

import java.io.File;

/**
 * 将配置信息写入XML配置文件。
 */
public interface ConfigurationWriter {

	void writeConfiguration(Configuration configuration, File configFile);
}
