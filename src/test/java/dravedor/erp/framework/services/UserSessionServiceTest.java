/*
 * Exercises the user session service against the demo data area's database. Before each test, a
 * fresh copy of the server configuration is made, the framework objects are registered in the
 * object container, the data-area schema script is rerun, and a bcrypt-hashed test user with one
 * group is inserted. Every service call goes through call, which marks the thread with a new
 * session id mapped to "demo" and runs the job in a new DravedorSession. newRequest binds proxy
 * servlet objects so a login can read a remote address and an HTTP session, and so the test can
 * record Set-Cookie headers.
 */
package dravedor.erp.framework.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaManagerImpl;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DatabaseManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.data.DravedorStatelessSessionFactoryImpl;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationEventManagerImpl;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.UserSessionCreatedEvent;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.security.H5SessionManagerImpl;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOTManagerImpl;
import dravedor.erp.gotmodel.table.GOTDravedorSession;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

/**
 * 登录：demo账套（MariaDB，bash dravedor/mariadb.sh）的SysUser表（WEB-INF/config/dataArea.sql）中的用户以密码登录、
 * 以访问令牌再登录、注销、被踢出。服务由sys层的Layer.registerObjects登记；调用如ServiceDispatcher的登录：
 * 线程记下要登录的账套，在新的DravedorSession中执行。
 */
class UserSessionServiceTest {

	/**
	 * Root of the server environment; it is deleted and refilled before each test so configuration
	 * left by an earlier run cannot leak in.
	 */
	private final File dravedorDir = new File("target/user-session-test");

	/** 当前HTTP响应写下的Set-Cookie */
	private final List<String> setCookies = new ArrayList<String>();

	@BeforeEach
	void registerObjects() throws Exception {
		// Deleting first means copyDirectory writes into an empty tree rather than merging with
		// old files.
		FileUtils.deleteDirectory(dravedorDir);
		File config = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/config");
		FileUtils.copyDirectory(new File("dravedor/Project/Server/DravedorERP/WEB-INF/config"), config);

		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactoryImpl());
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir));
		ObjectContainer.registerInstance(ApplicationEventManager.class, new ApplicationEventManagerImpl());
		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());
		ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorStatelessSessionFactoryImpl());
		ObjectContainer.registerType(DravedorSession.class, GOTDravedorSession.class);
		ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());
		// UserSessionManager is registered per data area, which is why the test fetches the "demo"
		// instance by name rather than a single shared one.
		DataAreaObjectContainer.registerMultiDataAreaObjects(UserSessionManager.class, H5SessionManagerImpl.class);
		DatabaseManager.contextInitialized();
		new dravedor.erp.layers.sys.core.Layer().registerObjects();

		// Every line starting with "--" is blanked by the multiline regex before the split on ";",
		// so a semicolon inside an SQL comment cannot cut a statement in two.
		String script = new String(Files.readAllBytes(new File(config, "dataArea.sql").toPath()), StandardCharsets.UTF_8)
				.replaceAll("(?m)^--.*$", "");
		call(() -> {
			DravedorSession session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
			for (String statement : script.split(";")) {
				// Skips empty pieces, such as the text after the script's last semicolon, which
				// would otherwise be sent as a statement.
				if (!statement.isBlank()) {
					session.getSQLQuery(statement).executeUpdate();
				}
			}
			// The schema statements above run outside this transaction; only the user reset and
			// seeding share one ttsbegin/ttscommit pair.
			DravedorSession.ttsbegin();
			// Removing any leftover tester rows first keeps the inserts from clashing with rows
			// left by an aborted earlier run.
			deleteTester(session);
			// The password column holds a bcrypt hash of "secret" with a new salt, and AutoLogout
			// 1 is what makes getAutoLogout() true in the test.
			session.getSQLQuery("INSERT INTO SysUser (UserId, UserName, Password, AutoLogout) VALUES (?, ?, ?, ?)")
					.setString(0, "tester").setString(1, "Tester").setString(2, BCrypt.hashpw("secret", BCrypt.gensalt())).setInteger(3, 1).executeUpdate();
			session.getSQLQuery("INSERT INTO SysUserGroup (UserId, UserGroupId) VALUES (?, ?)")
					.setString(0, "tester").setString(1, "admin").executeUpdate();
			DravedorSession.ttscommit();
			return null;
		});
	}

	@AfterEach
	void closeSessionFactories() {
		// Drops the last request's thread state and HTTP binding, so the cleanup runs only with
		// the marks that call sets.
		ThreadLocalManager.clear();
		HttpContext.unbind();
		call(() -> {
			DravedorSession.ttsbegin();
			deleteTester(ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession());
			DravedorSession.ttscommit();
			return null;
		});
		// Runs after the cleanup call because that call still needs the database.
		DatabaseManager.contextDestroyed();
	}

	/**
	 * Group rows are deleted before the user row, so no SysUserGroup row is left naming a removed
	 * user.
	 */
	private static void deleteTester(DravedorSession session) {
		session.getSQLQuery("DELETE FROM SysUserGroup WHERE UserId = ?").setString(0, "tester").executeUpdate();
		session.getSQLQuery("DELETE FROM SysUser WHERE UserId = ?").setString(0, "tester").executeUpdate();
	}

	/** 一个没有Cookie的HTTP请求 */
	private void newRequest() {
		// Clears what the previous request left on this thread and empties setCookies, so
		// assertions see only this request's headers.
		ThreadLocalManager.clear();
		setCookies.clear();
		// Every HttpSession method returns null, so the session starts with no stored attributes.
		HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, method, args) -> null);
		// Only getRemoteAddr and getSession are answered; every other call, including cookie
		// lookups, yields null, which gives a request with no cookie.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getRemoteAddr": return "127.0.0.1";
					case "getSession": return httpSession;
					default: return null;
					}
				});
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					// Only setHeader calls for "Set-Cookie" are recorded; every other response
					// call is ignored and returns null.
					if ("setHeader".equals(method.getName()) && "Set-Cookie".equals(args[0])) {
						setCookies.add((String) args[1]);
					}
					return null;
				});
		HttpContext.bind(request, response);
	}

	/** 同ServiceDispatcher的登录调用：本线程记下demo账套，在新的DravedorSession中执行 */
	private static void call(Callable<?> job) {
		// Two-level thread mark: the random id becomes the thread's session id, and the id itself
		// is then mapped to the data area name "demo".
		String threadId = UUID.randomUUID().toString();
		ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, threadId);
		ThreadLocalManager.setProperty(threadId, "demo");
		DravedorSessionTemplate.run(job::call);
	}

	@Test
	void userLogsInByPasswordAndByTokenLogsOutAndIsKickedOff() {
		UserSessionService service = ObjectContainer.getInstance(UserSessionService.class);
		UserSessionManager sessions = ObjectContainer.getInstance(UserSessionManager.class, "demo");
		List<Map<String, Object>> created = new ArrayList<Map<String, Object>>();
		// Collects the client info of each UserSessionCreatedEvent; the failed logins must add
		// nothing, and the successful one adds exactly the map passed as its third argument.
		ObjectContainer.getInstance(ApplicationEventManager.class).addApplicationListener(new ApplicationListener<UserSessionCreatedEvent>() {
			public void onApplicationEvent(UserSessionCreatedEvent event) {
				created.add(event.getClientInfo());
			}
		});

		newRequest();
		// A wrong password and an unknown user both end in LoginFailException and leave no current
		// session.
		assertThrows(LoginFailException.class, () -> call(() -> { service.login("tester", "wrong", null, "demo"); return null; }));
		assertThrows(LoginFailException.class, () -> call(() -> { service.login("nobody", "secret", null, "demo"); return null; }));
		assertNull(UserSession.current());

		// A successful login makes the session current and writes one cookie, for example
		// "X-Access-Token=<session id>; Path=/; HttpOnly;".
		call(() -> { service.login("tester", "secret", Map.of("client", "test"), "demo"); return null; });
		UserSession first = UserSession.current();
		assertEquals("tester", first.getUserId());
		assertEquals("Tester", first.getUserName());
		assertEquals(List.of("admin"), first.getUserGroups());
		assertTrue(first.getAutoLogout());
		// The data area comes from the thread mark set by call, and the address comes from the
		// request proxy.
		assertEquals("demo", first.getProperty("Dravedor_ERP_Data_Area"));
		assertEquals("127.0.0.1", first.getProperty("RemoteAddr"));
		assertEquals(List.of("X-Access-Token=" + first.getUserSessionId() + "; Path=/; HttpOnly;"), setCookies);
		assertEquals(List.of(Map.of("client", "test")), created);
		assertEquals("tester", service.getCurrentUserSession().get("userId"));

		// 另一个请求以前一会话的访问令牌登录，得到新的会话
		newRequest();
		// An unknown token fails, while the first session's id as a token gives the same user a
		// session with a different id.
		assertThrows(LoginFailException.class, () -> call(() -> { service.loginByToken("no-such-token", null, "demo"); return null; }));
		call(() -> { service.loginByToken(first.getUserSessionId(), null, "demo"); return null; });
		UserSession second = UserSession.current();
		assertEquals("tester", second.getUserId());
		assertNotEquals(first.getUserSessionId(), second.getUserSessionId());

		// logout clears the current session and removes the second session from the demo manager.
		call(() -> { service.logout(); return null; });
		assertNull(UserSession.current());
		assertNull(sessions.getSession(second.getUserSessionId()));

		// kickOffSession removes the first session by its id, although that session is no longer
		// current.
		call(() -> { service.kickOffSession(first.getUserSessionId()); return null; });
		assertNull(sessions.getSession(first.getUserSessionId()));
	}
}
