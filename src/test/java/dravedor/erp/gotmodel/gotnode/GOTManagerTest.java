/*
 * Starts an embedded Tomcat on a fresh copy of the dravedor directory and checks what the running
 * server holds through the singletons in ObjectContainer. It checks the sys-layer entities by
 * type, id and name, the gzipped client GOT JSON and the 1:N relations, and the effect of editing
 * model XML followed by a form reload and a global reload. It also checks that the demo data
 * area's Hibernate session factory maps Currency and ExchangeRate. All three tests share the one
 * server that start() launches and stop() tears down, so XML edits made by the reload test stay in
 * the copy for the rest of the class.
 */
package dravedor.erp.gotmodel.gotnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.framework.web.TomcatLauncher;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.services.GOTService;
import dravedor.erp.layers.sys.forms.Currency.Form_Currency;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 服务器（内嵌Tomcat，dravedor目录的副本）启动后：GOTManager经层链装入sys层模型的全部实体，按ID、名称可查；
 * 启动时ServerListener触发的异步任务算出客户端的GOT JSON及表间1:N关系；全局重新加载及单个窗体重新加载生效；
 * demo账套的会话工厂映射了Currency、ExchangeRate表。
 */
class GOTManagerTest {

	/**
	 * Key under which the DataAreaSwitcher is fetched from ObjectContainer, so that both tests
	 * that enter the demo data area reach the same switcher.
	 */
	private static final String DATA_AREA_SWITCHER = "6F8618FF-8B86-D011-B52D-00C06FC868FF";

	private static Tomcat tomcat;

	/**
	 * Sys-layer got model directory inside the copy; the reload test rewrites files under it and
	 * then expects the server to pick the changes up.
	 */
	private static File gotDir;

	@BeforeAll
	static void start() throws Exception {
		// ERPServer.start自行初始化线程池，其他测试可能留下已初始化的线程池
		ExecutorServiceUtils.shutdown();
		// 重新加载的测试会改动模型文件，故在副本上运行
		File dravedorDir = new File("target/got-manager").getAbsoluteFile();
		// Deleting first means XML rewritten by an earlier run's reload test is replaced by the
		// untouched source files before the server reads them.
		FileUtils.deleteDirectory(dravedorDir);
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		gotDir = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/sys/model/got");
		// Only the copy is handed to the launcher, so every model file the server reads comes from
		// the tree that gotDir points into.
		tomcat = TomcatLauncher.start(dravedorDir);
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		// Shuts the pool down again and clears the container's instances and the g3.dir property,
		// so that test classes run later in the same JVM do not see this server's state.
		ExecutorServiceUtils.shutdown();
		ObjectContainer.clear(ObjectContainer.class.getName());
		System.clearProperty("g3.dir");
		// 停止服务器不复位启动状态；其后的测试在未启动的状态下装入实体
		ServerStat.getStat().setStarted(false);
	}

	@Test
	void sysModelIsLoadedAndTheClientJsonAndRelationsAreBuilt() throws Exception {
		// The counts match the shipped sys model: two tables (Currency, ExchangeRate) and two
		// reports, one entity of each other type; adding an entity there changes these numbers.
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		assertEquals(1, gotManager.getEntitys(EntityType.Enum).size());
		assertEquals(1, gotManager.getEntitys(EntityType.DataType).size());
		assertEquals(2, gotManager.getEntitys(EntityType.Table).size());
		assertEquals(1, gotManager.getEntitys(EntityType.Form).size());
		assertEquals(1, gotManager.getEntitys(EntityType.MenuItem).size());
		assertEquals(1, gotManager.getEntitys(EntityType.Menu).size());
		assertEquals(1, gotManager.getEntitys(EntityType.Class).size());
		assertEquals(2, gotManager.getEntitys(EntityType.Report).size());
		assertEquals("RateType", gotManager.getEnum("10000001").getName());
		assertEquals("CurrencyCode", gotManager.getDataType("20000001").getName());
		assertEquals("Currency", gotManager.getTable("30000001").getName());
		assertEquals("ExchangeRate", gotManager.getTable("30000002").getName());
		assertEquals("Currency", gotManager.getForm("40000001").getName());
		assertEquals("Currency", gotManager.getMenuItem("50000001").getName());
		assertEquals("SysMain", gotManager.getMenu("60000001").getName());
		assertEquals("ExchangeRateReport", gotManager.getReport("73000001").getName());
		assertEquals("CurrencyHelper", gotManager.getEntity("80000001").getName());
		// The type argument matters because names repeat across types: "Currency" is the name of
		// table 30000001, form 40000001 and menu item 50000001.
		assertEquals("30000002", gotManager.getEntityByName(EntityType.Table, "ExchangeRate").getId());
		assertEquals("80000001", gotManager.getEntityByName(EntityType.Class, "CurrencyHelper").getId());

		GOTService gotService = ObjectContainer.getInstance(GOTService.class);
		// getGOT returns gzip-compressed bytes; gunzip asserts they are not null before inflating
		// them to the UTF-8 JSON text.
		String json = gunzip(gotService.getGOT());
		assertTrue(json.contains("ExchangeRate") && json.contains("RateType"), json);
		// Exactly one relation is expected: ExchangeRate.Currency refers to Currency, so name
		// holds the 1 side (Currency) and Nname holds the N side (ExchangeRate).
		List<Relation1N> relations = gotService.getAllRelations();
		assertEquals(1, relations.size());
		assertEquals("Currency", relations.get(0).name);
		assertEquals("ExchangeRate", relations.get(0).Nname);
	}

	@Test
	void modelAndFormReloadTakeEffect() throws Exception {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		File formFile = new File(gotDir, "forms/Currency.xml");
		String form = FileUtils.readFileToString(formFile, StandardCharsets.UTF_8);
		// If the old title text is not found, replace leaves the file unchanged and the assertion
		// two lines down fails; reInitializeForm then reloads only form 40000001.
		FileUtils.write(formFile, form.replace("<Value>币种及汇率</Value>", "<Value>币种</Value>"), StandardCharsets.UTF_8);
		gotManager.reInitializeForm("40000001");
		assertEquals("币种", gotManager.getForm("40000001").getFormTitle());
		// After the reload, the layered entity manager must still hand out the layer's own
		// Form_Currency class for this id, not a generic form.
		assertEquals(Form_Currency.class, ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById("40000001").getClass());

		File enumFile = new File(gotDir, "datadictionary/enums/RateType.xml");
		String enumXml = FileUtils.readFileToString(enumFile, StandardCharsets.UTF_8);
		FileUtils.write(enumFile, enumXml.replace("<Value>汇率类型</Value>", "<Value>汇率种类</Value>"), StandardCharsets.UTF_8);
		// The global reload runs while the demo data area is in use; endUsingDataArea sits in
		// finally so that a failing reload does not leave the switcher in demo.
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, DATA_AREA_SWITCHER);
		switcher.startUsingDataArea("demo");
		try {
			gotManager.reInitializeGlobal();
		} finally {
			switcher.endUsingDataArea("demo");
		}
		assertEquals("汇率种类", gotManager.getEnum("10000001").getLabel());
		// The table count is still 2 after the reload, so reloading replaces entities rather than
		// adding them a second time.
		assertEquals(2, gotManager.getEntitys(EntityType.Table).size());
		// The rebuilt client JSON must already carry the new enum label, not the label read at
		// startup.
		assertTrue(gunzip(gotManager.getGOTJSONByte()).contains("汇率种类"));
	}

	@Test
	void demoDataAreaSessionFactoryMapsTheGotTables() {
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, DATA_AREA_SWITCHER);
		switcher.startUsingDataArea("demo");
		Session session = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).openSession();
		try {
			// 首次提交没有建表的步骤
			session.createSQLQuery("create table if not exists Currency (RecId bigint auto_increment primary key, RecVersion bigint not null,"
					+ " Code varchar(3) not null, Name varchar(60) not null)").executeUpdate();
			session.createSQLQuery("create table if not exists ExchangeRate (RecId bigint auto_increment primary key, RecVersion bigint not null,"
					+ " Currency varchar(3), RateType int, RateDate date, Rate decimal(28,12))").executeUpdate();
			// These are HQL queries on entity names, so they only parse if the demo factory maps
			// Currency and ExchangeRate; count(*) gives a value even on empty tables.
			assertNotNull(session.createQuery("select count(*) from Currency").uniqueResult());
			assertNotNull(session.createQuery("select count(*) from ExchangeRate").uniqueResult());
		} finally {
			// The session is closed before the data area is left, so it is released while demo is
			// still the current area.
			session.close();
			switcher.endUsingDataArea("demo");
		}
	}

	/**
	 * Inflates the server's gzip payload into a UTF-8 string; a null payload fails here instead of
	 * raising a stream error.
	 */
	private static String gunzip(byte[] bytes) throws Exception {
		assertNotNull(bytes);
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
