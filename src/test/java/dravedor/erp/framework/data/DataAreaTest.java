/*
 * Exercises the data-area service on a fresh copy of the config directory kept in the repository,
 * placed under target/data-area-test, with the framework objects it uses registered in
 * ObjectContainer before each test. The first test lists the existing demo area and creates t01
 * through the service. It then checks the written dataArea.t01.xml and the objects that enabling
 * produced, disables t01, and checks that an unknown area cannot be enabled. The second test needs
 * MariaDB with the dravedor_demo schema: it initializes the database manager, queries through a
 * raw Hibernate session, then queries again inside DravedorSessionTemplate with demo switched in.
 * closeSessionFactories runs after each test.
 */
package dravedor.erp.framework.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.configuration.ConfigurationWriterImpl;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationEventManagerImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.services.DataAreaService;
import dravedor.erp.framework.services.DataAreaServiceImpl;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.framework.task.TaskManagerImpl;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOTManagerImpl;
import dravedor.erp.gotmodel.table.GOTDravedorSession;

import java.io.File;
import java.io.IOException;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 账套：dravedor/下WEB-INF/config的副本（target/下）上，经DataAreaService列出账套；由dataArea.template.xml创建的新账套
 * 写入配置文件、启用（并得到账套对象和会话工厂）、再禁用；不存在的账套不能启用。demo账套的会话工厂连到MariaDB
 * （bash dravedor/mariadb.sh）。对象按FrameworkManager/ERPServerManager/GOTModelManager登记；GOT模型未加载，不映射表。
 */
class DataAreaTest {

	/**
	 * The path is relative to the working directory; it is wiped and copied again before each
	 * test.
	 */
	private File dravedorDir = new File("target/data-area-test");

	private File dataAreaDir;

	@BeforeEach
	void registerDataAreaObjects() throws IOException {
		// Deleting first means a dataArea.t01.xml left by an earlier run is not in the config copy
		// when the listing is checked.
		FileUtils.deleteDirectory(dravedorDir);
		File config = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/config");
		FileUtils.copyDirectory(new File("dravedor/Project/Server/DravedorERP/WEB-INF/config"), config);
		dataAreaDir = new File(config, "dataArea");

		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactoryImpl());
		ObjectContainer.registerInstance(ConfigurationWriter.class, new ConfigurationWriterImpl());
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir));
		ObjectContainer.registerInstance(ApplicationEventManager.class, new ApplicationEventManagerImpl());
		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());
		ObjectContainer.registerInstance(DataAreaFactory.class, new DataAreaFactoryImpl());
		ObjectContainer.registerInstance(DataAreaService.class, new DataAreaServiceImpl());
		ObjectContainer.registerInstance(DataAreaListenerManager.class, new DataAreaListenerManagerImpl());
		// Both listeners are in place before any area is created or enabled in a test.
		ObjectContainer.getInstance(DataAreaListenerManager.class).addListener(new DataAreaListenerForManagedTypesImpl());
		ObjectContainer.getInstance(DataAreaListenerManager.class).addListener(new DataAreaListenerForBasicConfigImpl());
		ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorStatelessSessionFactoryImpl());
		ObjectContainer.registerType(DravedorSession.class, GOTDravedorSession.class);
		ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());
		// TaskManager is registered per data area; the first test expects an instance under t01
		// once t01 is enabled.
		DataAreaObjectContainer.registerMultiDataAreaObjects(TaskManager.class, TaskManagerImpl.class);
	}

	@AfterEach
	void closeSessionFactories() {
		// Runs after each test, pass or fail.
		DatabaseManager.contextDestroyed();
	}

	@Test
	void dataAreaIsCreatedEnabledAndDisabled() {
		DataAreaService service = ObjectContainer.getInstance(DataAreaService.class);
		// Only demo exists in the copied config; the names are compared through the list's
		// toString text.
		assertEquals("[demo]", service.getDataAreaCollection().stream().map(DataArea::getName).collect(Collectors.toList()).toString());
		assertTrue(service.getDataAreas().contains("<dataArea id=\"demo\"><label>Demo</label></dataArea>"));
		assertEquals("demo", ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea());

		// Creating t01 both writes its config file and enables it; the assertions below check each
		// effect.
		service.createDataArea("t01", "Test 01", "jdbc:mysql://127.0.0.1:3306/dravedor_demo", "dravedor", "dravedor");
		assertTrue(new File(dataAreaDir, "dataArea.t01.xml").isFile());
		DataArea t01 = ObjectContainer.getInstance(DataAreaManager.class).getDataArea("t01");
		assertEquals("Test 01", t01.getLabel());
		assertEquals(DataAreaMgtStatus.Active, t01.getMgtStatus());
		assertEquals(DataAreaRunningStatus.Initialized, t01.getRunningStatus());
		assertNotNull(ObjectContainer.getInstance(TaskManager.class, "t01"));
		DravedorHibernateSessionFactory t01SessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, "t01");
		assertNotNull(t01SessionFactory);

		// Disabling changes the status of the same DataArea object and drops it from the service's
		// collection; its session factory is then closed by hand.
		service.disableDataArea("t01");
		assertEquals(DataAreaMgtStatus.Disabled, t01.getMgtStatus());
		assertFalse(service.getDataAreaCollection().contains(t01));
		t01SessionFactory.close();

		// No configuration exists for nosuch, so enabling it fails with this exact message.
		ERPException e = assertThrows(ERPException.class, () -> service.enableDataArea("nosuch"));
		assertEquals("加载nosuch账套失败，无法启用该账套", e.getMessage());
	}

	@Test
	void demoSessionFactoryOpensSessionsOnMariaDB() {
		// demo must reach Initialized before its session factory is used.
		DatabaseManager.contextInitialized();
		assertEquals(DataAreaRunningStatus.Initialized, ObjectContainer.getInstance(DataAreaManager.class).getDataArea("demo").getRunningStatus());

		Session session = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, "demo").openSession();
		try {
			// Confirms the session is connected to the dravedor_demo schema.
			assertEquals("dravedor_demo", session.createSQLQuery("select database()").uniqueResult());
		} finally {
			session.close();
		}

		// endUsingDataArea in the finally block releases demo even when an assertion fails.
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		switcher.startUsingDataArea("demo");
		try {
			// A one-element array lets the lambda hand the Hibernate session out for the isOpen
			// check after run returns.
			Session[] hibernateSession = new Session[1];
			Object result = DravedorSessionTemplate.run(() -> {
				// The callback begins a transaction and never commits it.
				DravedorSession.ttsbegin();
				DravedorSession current = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
				hibernateSession[0] = current.getSession(DravedorSession.hibernateSessionKey);
				return current.getSQLQuery("select 1 + 1").uniqueResult();
			});
			// The driver may return 1 + 1 as any integral type, so the value is compared through
			// Number.longValue.
			assertEquals(2L, ((Number) result).longValue());
			// 回调留下的事务已回滚，会话已关闭，连同取用过的Hibernate Session
			assertNull(ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession());
			assertFalse(hibernateSession[0].isOpen());
		} finally {
			switcher.endUsingDataArea("demo");
		}
	}
}
