/*
 * Runs the record layer against the demo data area's database. registerObjects puts the framework
 * objects into ObjectContainer, loads the Currency model, starts the session factories and
 * switches this thread to demo; closeSessionFactories undoes the switch and closes the factories
 * after each test. The record test performs insert, read, update, stale update and delete inside
 * one DravedorSessionTemplate.run, each write between ttsbegin and ttscommit, while a listener
 * collects the record events. The number-sequence test calls the data-area NumSeqManager directly.
 */
package dravedor.erp.gotmodel.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.LayerLocatorImpl;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.LayerResolverImpl;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaManagerImpl;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.data.DatabaseManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.data.DravedorStatelessSessionFactoryImpl;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationEventManagerImpl;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManagerForSolutionsImpl;
import dravedor.erp.gotmodel.event.table.DravedorRecordEvent;
import dravedor.erp.gotmodel.gotnode.Dom4jEntityParser;
import dravedor.erp.gotmodel.gotnode.GOTEntityParser;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOTManagerImpl;
import dravedor.erp.layers.sys.tables.Currency;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.StaleObjectStateException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 记录：demo账套（MariaDB，bash dravedor/mariadb.sh）的会话工厂按sys层GOT模型映射Currency表，在DravedorSessionTemplate.run中
 * 新建的记录经insert保存、经DAOStatelessSessionImpl读回、以更新模式读取后update（RecVersion加1，旧版本号被拒绝）、再delete，
 * 各记录事件到达监听器。对象按FrameworkManager/ERPServerManager/GOTModelManager登记；Currency表由本测试建立（首次提交没有建表的步骤）。
 */
class DravedorRecordTest {

	/**
	 * The path is relative, so tests must run from the directory that holds the dravedor tree.
	 */
	private static final File GOT_DIR = new File("dravedor/Project/Server/DravedorERP/WEB-INF/layers/sys/model/got");

	/**
	 * Held so that the data area started before each test can be ended after it.
	 */
	private DataAreaSwitcher switcher;

	@BeforeEach
	void registerObjects() throws Exception {
		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactoryImpl());
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(new File("dravedor")));
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocatorImpl());
		ObjectContainer.registerInstance(LayerResolver.class, new LayerResolverImpl());
		// These implementations are package-private, so newInstance creates them by reflection.
		ObjectContainer.registerInstance(LayerDefinationManager.class, newInstance("dravedor.erp.framework.core.LayerDefinationManagerImpl"));
		ObjectContainer.registerInstance(LayerClassLocator.class, newInstance("dravedor.erp.framework.core.LayerClassLocatorForSolutionsImpl"));
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
		ObjectContainer.registerInstance(ApplicationEventManager.class, new ApplicationEventManagerImpl());
		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());
		ObjectContainer.registerInstance(GOTEntityParser.class, new Dom4jEntityParser());
		ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());
		// The model is loaded before DatabaseManager starts the session factories, which map their
		// tables from it.
		ObjectContainer.getInstance(GOTManager.class).loadEntitys(Arrays.asList(new File(GOT_DIR, "datadictionary/datatypes/CurrencyCode.xml"),
				new File(GOT_DIR, "datadictionary/tables/Currency.xml")));
		ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorStatelessSessionFactoryImpl());
		ObjectContainer.registerType(DravedorSession.class, GOTDravedorSession.class);
		// Paired with contextDestroyed in closeSessionFactories.
		DatabaseManager.contextInitialized();
		DataAreaObjectContainer.registerMultiDataAreaObjects(RecIdManagerForTmp.class, RecIdManagerForTmpImpl.class);
		DataAreaObjectContainer.registerMultiDataAreaObjects(NumSeqManager.class, NumSeqManagerImpl.class);
		// The DAO is registered under the name demo, the same data area the switcher starts below.
		ObjectContainer.registerInstance(DAO.class, "demo", new DAOStatelessSessionImpl("demo"));

		// startUsingDataArea makes demo the data area for the lookups and DAO calls that follow on
		// this thread.
		switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		switcher.startUsingDataArea("demo");
	}

	/**
	 * 框架内（包内可见）的实现类，FrameworkManager、ERPServerManager同样登记
	 */
	@SuppressWarnings("unchecked")
	private static <T> T newInstance(String className) throws Exception {
		// getDeclaredConstructor together with setAccessible reaches the no-argument constructor
		// even when it is not public.
		Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
		constructor.setAccessible(true);
		return (T) constructor.newInstance();
	}

	@AfterEach
	void closeSessionFactories() {
		// Ends the data area before closing the factories, which is the reverse of the setup
		// order.
		switcher.endUsingDataArea("demo");
		DatabaseManager.contextDestroyed();
	}

	@Test
	void recordIsInsertedReadUpdatedAndDeleted() {
		List<String> events = new ArrayList<>();
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<DravedorRecordEvent>() {
			@Override
			public void onApplicationEvent(DravedorRecordEvent event) {
				// Reduces each event to its phase; a class named DravedorRecordBeforeInsertEvent,
				// for example, is logged as BeforeInsert.
				events.add(event.getClass().getSimpleName().replace("DravedorRecord", "").replace("Event", ""));
			}
		});

		DravedorSessionTemplate.run(() -> {
			// The table definition runs before ttsbegin, outside the transaction that follows.
			DAOHelper.sqlExecuteUpdate("create table if not exists Currency (RecId bigint auto_increment primary key, RecVersion bigint not null,"
					+ " Code varchar(3) not null, Name varchar(60) not null)");
			DravedorSession.ttsbegin();
			// Removes a TST row left by an earlier failed run, so the insert starts clean.
			DAOHelper.sqlExecuteUpdate("delete from Currency where Code=?", new Object[] { "TST" });
			// 新记录：临时RecId，RecVersion为-1；客户端的值按表字段格式化（Code按CurrencyCode转大写，Name去左右空格）
			Currency currency = ObjectContainer.newLayeredInstance(Currency.class);
			// init fires BeforeInit and AfterInit, the first two entries expected in the events
			// list.
			currency.init();
			long tmpRecId = currency.getRecId();
			assertEquals(-1, currency.getRecVersion());
			Map<String, Object> map = new HashMap<>();
			map.put("recId", tmpRecId);
			// recVersion is given as the string "-1", the form in which a client sends it.
			map.put("recVersion", "-1");
			map.put("code", "tst");
			map.put("name", " Test ");
			currency.cast(map);
			currency.insert();
			DravedorSession.ttscommit();
			long recId = currency.getRecId();
			// Insert replaces the temporary RecId with the key from the database and moves the
			// version from -1 to 0.
			assertNotEquals(tmpRecId, recId);
			assertEquals(0, currency.getRecVersion());

			Currency read = DAOHelper.findByRecId(Currency.class, recId);
			assertEquals("TST", read.getCode());
			assertEquals("Test", read.getName());
			assertEquals(recId, DAOHelper.findRecord(Currency.class, "Code", "TST").getRecId());
			// readMap keeps version 0; it is replayed later as a client saving with an outdated
			// version.
			Map<String, Object> readMap = read.castToMap();
			assertEquals(Arrays.asList(recId, 0L, "TST", "Test"),
					Arrays.asList(readMap.get("recId"), readMap.get("recVersion"), readMap.get("code"), readMap.get("name")));

			// 未以更新模式读取的记录不能更新；更新后RecVersion加1，客户端以旧版本号保存被拒绝
			DravedorSession.ttsbegin();
			// read came from a plain find, so update is refused before BeforeUpdate fires;
			// otherwise the events list would hold three BeforeUpdate entries.
			assertThrows(ERPException.class, read::update);
			// The third argument, true, reads the record in update mode, which update requires.
			Currency forUpdate = DAOHelper.findByRecId(Currency.class, recId, true);
			forUpdate.setName("Renamed");
			forUpdate.update();
			assertEquals(1, forUpdate.getRecVersion());
			// A fresh read in update mode has version 1. Casting readMap sets it back to 0, so the
			// version check fails.
			Currency stale = DAOHelper.findByRecId(Currency.class, recId, true);
			stale.cast(readMap);
			assertThrows(StaleObjectStateException.class, stale::update);
			DravedorSession.ttscommit();
			// The commit keeps the earlier rename even though the stale update failed inside the
			// same transaction.
			assertEquals("Renamed", DAOHelper.findByRecId(Currency.class, recId).getName());

			DravedorSession.ttsbegin();
			DAOHelper.findByRecId(Currency.class, recId, true).delete();
			DravedorSession.ttscommit();
			// A missing record comes back as null rather than as an exception.
			assertNull(DAOHelper.findByRecId(Currency.class, recId));
			return null;
		});

		// The stale update fired BeforeUpdate but no AfterUpdate, and the refused update on read
		// fired neither.
		assertEquals(Arrays.asList("BeforeInit", "AfterInit", "BeforeInsert", "AfterInsert", "BeforeUpdate", "AfterUpdate", "BeforeUpdate",
				"BeforeDelete", "AfterDelete"), events);
	}

	@Test
	void numberSequencesCountUpAndReuseReleasedNumbers() {
		// The manager is obtained per data area through DataAreaHelper, here for demo.
		NumSeqManager numSeqManager = DataAreaHelper.getInstance(NumSeqManager.class);
		assertEquals("1", numSeqManager.fetchNextNumSeq("TST", new HashMap<>()));
		assertEquals("2", numSeqManager.fetchNextNumSeq("TST", new HashMap<>()));
		// A released number is handed out again before the count continues, so after 1 and 2,
		// releasing 1 gives 1 and then 3.
		numSeqManager.releaseNumSeq("TST", new HashMap<>(), "1");
		assertEquals("1", numSeqManager.fetchNextNumSeq("TST", new HashMap<>()));
		assertEquals("3", numSeqManager.fetchNextNumSeq("TST", new HashMap<>()));
		// Each code has its own counter: OTHER starts at 1 while TST stands at 3.
		assertEquals("1", numSeqManager.fetchNextNumSeq("OTHER", new HashMap<>()));
	}
}
