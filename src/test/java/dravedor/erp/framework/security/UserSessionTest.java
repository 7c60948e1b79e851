/*
 * Sets up two data areas, a and b, once per class. The setup uses a hand-written DataAreaManager,
 * per-area H5SessionManagerImpl and TaskManagerImpl instances, and an event listener that collects
 * destroyed sessions in a shared list. Tests add sessions through register, which tags each with
 * its area and stores it in that area's manager, then find them by id, by a thread-local session
 * id or by a request cookie, or let SessionCheckTask end them. Because setup runs once, registered
 * sessions and the destroyed list persist across tests; the idle-session test expects that list to
 * hold only its idle session. clearThread resets thread locals and the HTTP binding after each
 * test.
 */
package dravedor.erp.framework.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.data.DataAreaSwitcherImpl;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationEventManagerImpl;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.UserSessionDestroyedEvent;
import dravedor.erp.framework.task.TaskFactoryImpl;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.framework.task.TaskManagerImpl;
import dravedor.erp.framework.task.TaskScope;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 用户会话：按账套登记和查找，按当前线程找到当前会话，空闲超时的会话由SessionCheckTask结束。
 */
class UserSessionTest {

	private static final String SWITCHER_KEY = "6F8618FF-8B86-D011-B52D-00C06FC868FF";

	/** 两个账套a、b；当前账套同DataAreaManagerImpl：先取当前用户会话的账套，再取本线程记下的账套 */
	static class TwoDataAreas implements DataAreaManager {
		/**
		 * Insertion order a then b decides which area's current session getCurrentDataArea finds
		 * first.
		 */
		final Map<String, DataArea> dataAreas = new LinkedHashMap<String, DataArea>();

		public void initDataAreas() {}
		public Collection<DataArea> getDataAreas() { return dataAreas.values(); }
		public DataArea getDataArea(String name) { return dataAreas.get(name); }
		/**
		 * Returns the area recorded on the first current session it finds, checking a then b. With
		 * none, it falls back to the thread property stored under the Dravedor session id, or null
		 * when there is no such id.
		 */
		public String getCurrentDataArea() {
			for (DataArea dataArea : dataAreas.values()) {
				UserSession userSession = ObjectContainer.getInstance(UserSessionManager.class, dataArea.getName()).getCurrentSession();
				if (userSession != null) {
					return (String) userSession.getProperty("Dravedor_ERP_Data_Area");
				}
			}
			String id = ThreadLocalManager.getDravedorSessionId();
			return id == null ? null : (String) ThreadLocalManager.getProperty(id);
		}
		public String getDefaultDataArea() { return "a"; }
		public void enableDataArea(String dataArea) {}
		public void disableDataArea(String dataArea) {}
	}

	/**
	 * A thread-safe list, since the listener may run on the task's thread while the test thread
	 * reads the list.
	 */
	static final List<UserSession> destroyed = new CopyOnWriteArrayList<UserSession>();

	@TempDir
	static File dir;

	@BeforeAll
	static void registerDataAreas() throws Exception {
		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactoryImpl());
		ObjectContainer.registerInstance(DataAreaSwitcher.class, SWITCHER_KEY, new DataAreaSwitcherImpl(SWITCHER_KEY));
		TwoDataAreas manager = new TwoDataAreas();
		for (String name : new String[] { "a", "b" }) {
			File file = new File(dir, "dataArea." + name + ".xml");
			// Each area gets a minimal config file, and DataArea is built from the area's name and
			// that file.
			Files.write(file.toPath(), "<configuration><general-configuration/></configuration>".getBytes(StandardCharsets.UTF_8));
			manager.dataAreas.put(name, new DataArea(name, file));
		}
		ObjectContainer.registerInstance(DataAreaManager.class, manager);
		// Registered per area, so getInstance with a or b returns a separate manager for each.
		DataAreaObjectContainer.registerMultiDataAreaObjects(UserSessionManager.class, H5SessionManagerImpl.class);
		DataAreaObjectContainer.registerMultiDataAreaObjects(TaskManager.class, TaskManagerImpl.class);

		ObjectContainer.registerInstance(ApplicationEventManager.class, new ApplicationEventManagerImpl());
		// Collects destroyed sessions for the idle-session test.
		ObjectContainer.getInstance(ApplicationEventManager.class).addApplicationListener(
				new ApplicationListener<UserSessionDestroyedEvent>() {
					public void onApplicationEvent(UserSessionDestroyedEvent event) {
						destroyed.add(event.getUserSession());
					}
				});
	}

	@AfterEach
	void clearThread() {
		// A leftover session id or bound request would let UserSession.current() find a session in
		// a later test run on the same thread.
		ThreadLocalManager.clear();
		HttpContext.unbind();
	}

	private static UserSession register(String dataArea, String userSessionId, String userId) {
		UserSession session = new UserSession(SessionType.User, userSessionId, userId);
		// The same property name that TwoDataAreas reads back to find the current area.
		session.setProperty("Dravedor_ERP_Data_Area", dataArea);
		ObjectContainer.getInstance(UserSessionManager.class, dataArea).registerNewSession(session);
		return session;
	}

	@Test
	void sessionsAreRegisteredFoundAndRemovedPerDataArea() {
		UserSessionManager a = ObjectContainer.getInstance(UserSessionManager.class, "a");
		UserSessionManager b = ObjectContainer.getInstance(UserSessionManager.class, "b");
		UserSession session = register("a", "s-1", "alice");

		assertSame(session, a.getSession("s-1"));
		assertTrue(a.getSessions().contains(session));
		// Sessions are kept per area, so b does not see the session registered in a.
		assertNull(b.getSession("s-1"));

		a.removeSession(session);
		assertNull(a.getSession("s-1"));
	}

	@Test
	void currentIsTheSessionOfTheThreadOrOfTheRequest() {
		UserSession alice = register("b", "s-2", "alice");
		UserSession bob = register("a", "s-3", "bob");
		// Nothing is bound to the thread or to a request yet, so neither session is current.
		assertNull(UserSession.current());

		// ServiceGuard记在线程上的会话ID
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, "s-2");
		assertSame(alice, UserSession.current());
		ThreadLocalManager.removeProperty(ThreadConstants.USER_SESSION_ID);
		assertNull(UserSession.current());

		// HTTP请求的X-Access-Token Cookie
		Cookie[] cookies = { new Cookie("X-Access-Token", "s-3") };
		// A minimal request proxy: getCookies returns the token cookie and all other methods
		// return null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getCookies".equals(method.getName()) ? cookies : null);
		HttpContext.bind(request, null);
		// alice is found in b and bob in a, so current() looks across both areas rather than one.
		assertSame(bob, UserSession.current());

		ObjectContainer.getInstance(UserSessionManager.class, "a").removeSession(bob);
		// The cookie still names s-3, but once s-3 is removed from a it is no longer found.
		assertNull(UserSession.current());
		ObjectContainer.getInstance(UserSessionManager.class, "b").removeSession(alice);
	}

	@Test
	void sessionCheckTaskEndsIdleSessionsAndKeepsActiveOnes() throws Exception {
		// One minute past MAX_IDLE_TIME, so the session stays beyond the limit despite the time
		// that passes before the task checks it.
		long idleSince = System.currentTimeMillis() - SessionCheckTask.MAX_IDLE_TIME - 60000L;
		UserSession idle = register("a", "s-4", "carol");
		idle.setAutoLogout(true);
		idle.setLastCallPrefix(idleSince);
		idle.setLastCallSuffix(idleSince);
		UserSession active = register("a", "s-5", "dave");
		active.setAutoLogout(true);
		active.setLastCallPrefix(System.currentTimeMillis());
		active.setLastCallSuffix(System.currentTimeMillis());
		// Its last call is as old as carol's, but autoLogout is off, so it must survive.
		UserSession kept = register("b", "s-6", "erin");
		kept.setAutoLogout(false);
		kept.setLastCallSuffix(idleSince);

		// The task runs apart from the test thread, so the loop below polls for up to five seconds
		// for s-4 to go.
		new TaskFactoryImpl().newTask(TaskScope.EveryDataArea, SessionCheckTask.class, 0, 0);
		UserSessionManager a = ObjectContainer.getInstance(UserSessionManager.class, "a");
		long deadline = System.currentTimeMillis() + 5000;
		while (a.getSession("s-4") != null && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}

		assertNull(a.getSession("s-4"));
		// The destroyed event was raised exactly once, for the idle session only.
		assertEquals(List.of(idle), destroyed);
		assertSame(active, a.getSession("s-5"));
		assertSame(kept, ObjectContainer.getInstance(UserSessionManager.class, "b").getSession("s-6"));
	}
}
