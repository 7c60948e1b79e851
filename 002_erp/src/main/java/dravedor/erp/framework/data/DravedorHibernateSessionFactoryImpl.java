/*
 * Keeps a set of mapped table names and the live SessionFactory built from that set. The
 * constructor seeds the set from every table in the GOT model and builds once. The add and remove
 * methods edit the set, build a complete new factory, swap it into the volatile field, and then
 * close the old one. The session-opening methods read the field without locking, so they use
 * whichever factory is current. Each build reads the area's XML config file again.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionFactoryImplementor;

/**
 * 账套的Hibernate会话工厂：连接属性取自config/dataArea/dataArea.<账套>.xml的
 * hibernate-configuration/session-factory，映射由MappingUtils按GOT模型中的表生成。
 * 表的映射有增减时重建整个SessionFactory，替换后关闭旧的。
 */
public class DravedorHibernateSessionFactoryImpl implements DravedorHibernateSessionFactory {
	private static Logger log = Logger.getLogger(DravedorHibernateSessionFactoryImpl.class);

	private String dataArea;

	/** 已映射的表名 */
	private Set<String> tableNames = new LinkedHashSet<String>();

	/**
	 * Volatile, so unsynchronised readers such as openSession see a factory swapped in by a
	 * rebuild on another thread.
	 */
	private volatile SessionFactory sessionFactory;

	public DravedorHibernateSessionFactoryImpl(String dataArea) {
		this.dataArea = dataArea;
		// Every table currently known to the GOT model is mapped at construction.
		for (GOT_Table table : ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class)) {
			tableNames.add(table.getName());
		}
		sessionFactory = buildSessionFactory();
	}

	private SessionFactory buildSessionFactory() {
		log.info(String.format("创建%s账套的Hibernate会话工厂，映射%s个表", dataArea, tableNames.size()));
		// For a data area named demo this resolves to the base dir plus
		// config/dataArea/dataArea.demo.xml.
		File dataAreaConfigFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(),
				String.format("config/dataArea/dataArea.%s.xml", dataArea));
		ConfigurationSection sessionFactorySection = ObjectContainer.getInstance(ConfigurationFactory.class)
				.buildConfiguration(dataAreaConfigFile).getSection("hibernate-configuration").getSection("session-factory");
		Configuration configuration = new Configuration();
		for (Map.Entry<String, String> property : sessionFactorySection.getProperties().entrySet()) {
			// 同Hibernate读取hibernate.cfg.xml：不以hibernate开头的属性（如dialect）另以hibernate.为前缀设置一次
			configuration.setProperty(property.getKey(), property.getValue());
			// For example, connection.url is set twice, as connection.url and
			// hibernate.connection.url, while hibernate.show_sql is set only once.
			if (!property.getKey().startsWith("hibernate")) {
				configuration.setProperty("hibernate." + property.getKey(), property.getValue());
			}
		}
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// One mapping stream is generated per table name, in the set's order.
		for (String tableName : tableNames) {
			configuration.addInputStream(MappingUtils.generateMapping(gotManager.getEntityByName(GOT_Table.class, tableName)));
		}
		return configuration.buildSessionFactory();
	}

	private void rebuildSessionFactory() {
		SessionFactory oldSessionFactory = sessionFactory;
		// The new factory is built before the old one is closed, so if building throws, the field
		// still holds the old factory.
		sessionFactory = buildSessionFactory();
		oldSessionFactory.close();
	}

	@Override
	public synchronized void new_refreshDynamicXML(List<String> tableNames) {
		// The snapshot lets a failed rebuild undo the additions. retainAll drops only names
		// missing from the snapshot, so a set of A and B plus C that fails to build goes back to A
		// and B. The exception still propagates.
		Set<String> previousTableNames = new LinkedHashSet<String>(this.tableNames);
		this.tableNames.addAll(tableNames);
		boolean rebuilt = false;
		try {
			rebuildSessionFactory();
			rebuilt = true;
		} finally {
			if (!rebuilt) {
				this.tableNames.retainAll(previousTableNames);
			}
		}
	}

	@Override
	public synchronized void new_refreshDynamicRemoveXML(List<String> tableNames) {
		// Names that are not currently mapped are ignored by removeAll, and the rebuild runs even
		// when nothing was removed.
		this.tableNames.removeAll(tableNames);
		rebuildSessionFactory();
	}

	@Override
	public Session openSession() {
		return sessionFactory.openSession();
	}

	@Override
	public StatelessSession openStatelessSession() {
		return sessionFactory.openStatelessSession();
	}

	@Override
	public Dialect getDialect() {
		// The dialect is read through Hibernate's implementor interface of the current factory.
		return ((SessionFactoryImplementor) sessionFactory).getDialect();
	}

	@Override
	public synchronized void close() {
		log.info(String.format("关闭%s账套的Hibernate会话工厂", dataArea));
		sessionFactory.close();
	}
}
