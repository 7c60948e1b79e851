/*
 * Creates a data area in three steps. First it fills an editable copy of
 * config/dataArea.template.xml with the area id, label and Hibernate connection settings, and
 * writes it to config/dataArea/dataArea.<id>.xml. Next it asks DataAreaManager to enable the area,
 * which in DataAreaManagerImpl reloads it from that file. Finally it publishes a creation event,
 * switches the area in, and publishes an initialization event inside a session callback. The file
 * must be written before enabling, because enabling loads the area from it.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationMode;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.DataAreaCreatedEvent;
import dravedor.erp.framework.event.DataAreaIntializedEvent;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

public class DataAreaFactoryImpl implements DataAreaFactory {
	private static Logger log = Logger.getLogger(DataAreaFactoryImpl.class);

	@Override
	public void createDataArea(String dataArea, String dataAreaLabel, String dbURL,
			String dbUsername, String dbPassword) {
		// The short overload supplies the MySQL Connector/J driver class and the Hibernate MySQL
		// dialect, so callers give only the URL and credentials.
		this.createDataArea(dataArea, dataAreaLabel,
				dbURL, dbUsername, dbPassword,
				"com.mysql.cj.jdbc.Driver", "org.hibernate.dialect.MySQLDialect");
	}

	@Override
	public void createDataArea(String dataArea, String dataAreaLabel, String dbURL,
			String dbUsername, String dbPassword, String dbDriverClass,
			String dbDialect) {
		//1. 基于账套配置模板文件生成新账套的配置文件
		log.info(String.format("开始创建%s账套", dataArea));
		log.info(String.format("基于账套配置模板文件生成新账套的配置文件"));
		// This is the same folder DataAreaManagerImpl scans and loads from, and it parses file
		// names as exactly three dot-separated parts. Id "demo" gives dataArea.demo.xml, while an
		// id containing a dot gives a name that the scan skips.
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "config/dataArea");
		//模板文件的路径
		File templateConfigFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "config/dataArea.template.xml");
		//设置配置项
		Configuration configuration = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(templateConfigFile, ConfigurationMode.Editable);
		ConfigurationSection generalSection = configuration.getSection("general-configuration");
		generalSection.setProperty("dravedor.framework.data.data_area_id", dataArea);
		generalSection.setProperty("dravedor.framework.data.data_area_label", dataAreaLabel);
		// The connection settings go into the session-factory section nested inside
		// hibernate-configuration, and the dialect is stored under the plain key "dialect".
		ConfigurationSection hibernateSection = configuration.getSection("hibernate-configuration").getSection("session-factory");
		hibernateSection.setProperty("hibernate.connection.url", dbURL);
		hibernateSection.setProperty("hibernate.connection.driver_class", dbDriverClass);
		hibernateSection.setProperty("hibernate.connection.username", dbUsername);
		hibernateSection.setProperty("hibernate.connection.password", dbPassword);
		hibernateSection.setProperty("dialect", dbDialect);
		//写入账套的配置文件
		log.info(String.format("将配置信息写入账套的配置文件：dataArea.%s.xml", dataArea));
		File dataAreaConfigFile = new File(dataAreaBaseDir, String.format("dataArea.%s.xml", dataArea));
		ObjectContainer.getInstance(ConfigurationWriter.class).writeConfiguration(configuration, dataAreaConfigFile);
		//2. 启用新创建的账套
		log.info(String.format("启用新创建的账套：%s", dataArea));
		// In DataAreaManagerImpl this throws if the id is already enabled, is the current area, or
		// has no file. In that case no event is published, but the config file written above
		// remains.
		ObjectContainer.getInstance(DataAreaManager.class).enableDataArea(dataArea);
		//发布账套创建事件
		log.info("通知DataAreaListener，有新的账套创建");
		ApplicationEventHelper.publishEvent(new DataAreaCreatedEvent(dataArea));
		//3. 发布账套初始化事件
		log.info("通知DataAreaListener，有新的账套初始化");
		//启动使用账套
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataArea);
		try {
		//发布账套初始化事件
		DravedorSessionTemplate.run(new DravedorSessionCallBack(){

			@Override
			public Object execute() {
				ApplicationEventHelper.publishEvent(new DataAreaIntializedEvent(dataArea));
				return null;
			}
			
		});
		} finally {
		//结束使用账套
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataArea);
		}
		
	}

}
