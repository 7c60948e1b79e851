/*
 * Creates a new data area in three stages. First it fills the template configuration with the
 * area's id, label and database connection settings, writes it as its own file and enables the
 * area. Next it tells every registered listener that the area was created. Last it switches into
 * the new area and runs each listener's initialization inside a session, switching back afterwards
 * even if one of them fails. The listener list is fetched once and shared by both notification
 * passes.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationMode;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.util.List;

public class DataAreaFactoryImpl implements DataAreaFactory {	
	private static Logger log = Logger.getLogger(DataAreaFactoryImpl.class);
	
	public void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword) {
		// The short form supplies the MySQL JDBC driver class and the Hibernate MySQL dialect as
		// defaults, so it only suits MySQL URLs.
		createDataArea(dataArea, dataAreaLabel, dbURL, dbUsername, dbPassword, "com.mysql.cj.jdbc.Driver", "org.hibernate.dialect.MySQLDialect");
	}

	public void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword, String dbDriverClass, String dbDialect) {
		log.info(String.format("开始创建%s账套", dataArea));
		
		{
			log.info(String.format("基于账套配置模板文件生成新账套的配置文件"));
					
			File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "config/dataArea");
			File templateConfigFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "config/dataArea.template.xml");
			// The template is opened in Editable mode because its sections are changed before
			// writing; the result goes to a different file, so the template on disk stays as it
			// was.
			Configuration configuration = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(templateConfigFile, ConfigurationMode.Editable);
			{
				ConfigurationSection generalSection = configuration.getSection("general-configuration");
				generalSection.setProperty("dravedor.framework.data.data_area_id", dataArea);
				generalSection.setProperty("dravedor.framework.data.data_area_label", dataAreaLabel);
			}
			
			{
				ConfigurationSection hibernateSection = configuration.getSection("hibernate-configuration").getSection("session-factory");
				hibernateSection.setProperty("hibernate.connection.url", dbURL);
				hibernateSection.setProperty("hibernate.connection.driver_class", dbDriverClass);
				hibernateSection.setProperty("hibernate.connection.username", dbUsername);
				hibernateSection.setProperty("hibernate.connection.password", dbPassword);
				hibernateSection.setProperty("dialect", dbDialect);
			}
			
			log.info(String.format("将配置信息写入账套的配置文件：dataArea.%s.xml", dataArea));
			// For example, dataArea "A01" gives config/dataArea/dataArea.A01.xml under the
			// environment's base directory.
			File dataAreaConfigFile = new File(dataAreaBaseDir, "dataArea." + dataArea + ".xml");
			ObjectContainer.getInstance(ConfigurationWriter.class).writeConfiguration(configuration, dataAreaConfigFile);
			log.info(String.format("启用新创建的账套：%s", dataArea));
			// Enabling comes only after the configuration file has been written; if the write
			// throws, the area is not enabled and no listener is told.
			ObjectContainer.getInstance(DataAreaManager.class).enableDataArea(dataArea);
		}
		
		// Both passes iterate over this one list, so every listener receives onDataAreaCreated
		// before any listener receives onDataAreaIntialized.
		List<DataAreaListener> listeners = ObjectContainer.getInstance(DataAreaListenerManager.class).getListeners();
		
		{
			log.info("通知DataAreaListener，有新的账套创建");
			for (int i = 0; i < listeners.size(); i++) {
				// An exception from any listener here stops the remaining listeners and skips the
				// whole initialization stage.
				listeners.get(i).onDataAreaCreated(dataArea);
			}
		}
		
		{
			log.info("通知DataAreaListener，有新的账套初始化");
			// The switcher is looked up under this fixed key, and the finally block below ends the
			// use of the area through the same key.
			ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataArea);
			try {
				for (int i = 0; i < listeners.size(); i++) {
					final DataAreaListener listener = listeners.get(i);
					// The anonymous callback below reads these variables, so they must be final or
					// effectively final locals.
					final String dataAreaToInit = dataArea;
				
					log.info(String.format("执行%s账套监听%s的自定义初始化逻辑", dataArea, listener.getClass().getName()));
					// Each listener gets its own DravedorSessionTemplate.run call rather than sharing
					// one for all listeners.
					DravedorSessionTemplate.run(new DravedorSessionCallBack() {
						public Object execute() {
							listener.onDataAreaIntialized(dataAreaToInit);
							return null;
						}
					});
				}
			} finally {
				// This runs even when a listener's initialization throws; the exception still
				// propagates, and the listeners after it are not initialized.
				ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataArea);
			}
		}
	}
}
