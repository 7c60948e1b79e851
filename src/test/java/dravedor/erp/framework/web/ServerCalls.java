/*
 * Test helper that boots the server in embedded Tomcat and runs client commands in-process. start
 * launches Tomcat and binds a proxy request backed by a real container HttpSession to HttpContext.
 * It then resets the tester user through sql and logs tester into demo through call. call parses a
 * JSON command and invokes ServiceDispatcher's private getResult by reflection under the current
 * layer's class loader. start must run before baseUrl and stop, since it is what sets tomcat.
 */
package dravedor.erp.framework.web;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.LayerManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionTemplate;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.mindrot.jbcrypt.BCrypt;

/**
 * 测试的辅助：服务器如README在内嵌Tomcat中启动，demo账套的用户tester登录；客户端发来的JSON命令经JSONUtils反序列化，
 * 由ServiceDispatcher在许可检查之后的一步（getResult）执行，与callWithCommand一样先换成当前层的类加载器。
 */
public final class ServerCalls {

	/**
	 * Null until start runs; read by baseUrl and stop.
	 */
	private static Tomcat tomcat;

	public static void start() throws Exception {
		tomcat = TomcatLauncher.start(new File("dravedor"));
		// 容器的HttpSession：登录在其中记下用户会话ID，如同经HTTP登录（WebSocket经同一HttpSession握手）
		HttpSession httpSession = ((Context) tomcat.getHost().findChild("/DravedorERP")).getManager().createSession(null).getSession();
		// The request answers only getSession and getRemoteAddr; the response ignores every call,
		// so cookies written at login are discarded.
		HttpContext.bind((HttpServletRequest) Proxy.newProxyInstance(ServerCalls.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getSession".equals(method.getName()) ? httpSession
						: "getRemoteAddr".equals(method.getName()) ? "127.0.0.1" : null),
				(HttpServletResponse) Proxy.newProxyInstance(ServerCalls.class.getClassLoader(),
						new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> null));
		// Deleting before inserting lets start run again over rows left by an earlier run.
		sql("DELETE FROM SysUserGroup WHERE UserId = 'tester'", "DELETE FROM SysUser WHERE UserId = 'tester'",
				"INSERT INTO SysUser (UserId, UserName, Password, AutoLogout) VALUES ('tester', 'Tester', '" + BCrypt.hashpw("secret", BCrypt.gensalt()) + "', 0)",
				"INSERT INTO SysUserGroup (UserId, UserGroupId) VALUES ('tester', 'admin')");
		call("{'classType':'service','className':'dravedor.erp.framework.services.UserSessionService','methodName':'login',"
				+ "'returnType':'void','argType':['String','String','Object','String'],'argValue':['tester','secret',null,'demo']}");
	}

	public static void stop() throws Exception {
		// The thread's context is cleared in finally even if stopping Tomcat throws.
		try {
			tomcat.stop();
			tomcat.destroy();
		} finally {
			ThreadLocalManager.clear();
			HttpContext.unbind();
		}
	}

	/** 服务器的地址，如http://127.0.0.1:8080/DravedorERP */
	public static String baseUrl() {
		// getLocalPort gives the port the connector actually bound.
		return "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/DravedorERP";
	}

	/** 在demo账套的新会话中执行SQL语句（测试数据），每条在自己的事务中 */
	public static void sql(String... statements) {
		// A new session id per batch, mapped to "demo", so the statements run against the demo
		// data area.
		ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
		ThreadLocalManager.setProperty((String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID), "demo");
		DravedorSessionTemplate.run(() -> {
			DravedorSession session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
			for (String statement : statements) {
				// Each statement commits on its own, so if a later statement fails, the earlier
				// ones stay done.
				DravedorSession.ttsbegin();
				session.getSQLQuery(statement).executeUpdate();
				DravedorSession.ttscommit();
			}
			return null;
		});
	}

	/** 执行客户端的一条JSON命令（单引号写成，作双引号发出），返回结果；被调方法抛出的异常原样抛出 */
	public static Object call(String json) throws Exception {
		// The caller's class loader is saved and put back in finally, whatever the command does.
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(ObjectContainer.getInstance(ClassLoaderManager.class)
				.getLayerClassLoader(ObjectContainer.getInstance(LayerManager.class).getCurrentLayer().getLayerName()));
		try {
			// Every single quote becomes a double quote, so no JSON value passed here can contain
			// a single quote.
			Command command = JSONUtils.parseObject(json.replace('\'', '"'), Command.class);
			// Each command gets a new thread session id instead of reusing the one from the
			// previous call.
			ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
			Method getResult = ServiceDispatcher.class.getDeclaredMethod("getResult", Command.class, boolean.class);
			getResult.setAccessible(true);
			return getResult.invoke(null, command, true);
		} catch (InvocationTargetException e) {
			// Unwraps the invoked method's exception; a thrown Error stays wrapped in the
			// InvocationTargetException.
			throw e.getTargetException() instanceof Exception ? (Exception) e.getTargetException() : e;
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}
}
