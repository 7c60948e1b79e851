/*
 * Runs against a server started through ServerCalls, whose start logs tester into demo and binds a
 * container HttpSession on the test thread. The tests log out and back in, and create a data area
 * on a new database whose user then logs in. They also drive endpoints registered with
 * DispatcherWebSocket through the /ws dispatcher, with or without the HttpSession's JSESSIONID
 * cookie. A test that ends tester's session logs tester back into demo before it finishes, so the
 * shared login holds whatever order the tests run in.
 */
package dravedor.erp.framework.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.spring.Authorize;
import dravedor.erp.framework.spring.AuthorizePolicy;
import dravedor.erp.framework.spring.DispatcherWebSocket;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.SimpleLayout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

/**
 * 运行中的服务器上的用户会话与账套：注销、在新数据库上创建账套并以其用户登录、/ws分发的WebSocket端点。
 */
class SessionJobsTest {

	/**
	 * Fill with the user id and the data area; the password is always "secret", and
	 * ServerCalls.call turns the single quotes into double quotes.
	 */
	private static final String LOGIN = "{'classType':'service','className':'dravedor.erp.framework.services.UserSessionService','methodName':'login',"
			+ "'returnType':'void','argType':['String','String','Object','String'],'argValue':['%s','secret',null,'%s']}";

	private static final String LOGOUT = "{'classType':'service','className':'dravedor.erp.framework.services.UserSessionService',"
			+ "'methodName':'logout','returnType':'void','argType':[],'argValue':[]}";

	@BeforeAll
	static void start() throws Exception {
		ServerCalls.start();
	}

	@AfterAll
	static void stop() throws Exception {
		ServerCalls.stop();
	}

	@Test
	void logoutAnswersAndEndsTheUserSession() throws Exception {
		// tester is logged in from start; after logout no session is current, and logging in again
		// restores the state other tests expect.
		assertEquals("tester", UserSession.current().getUserId());
		ServerCalls.call(LOGOUT);
		assertNull(UserSession.current());
		ServerCalls.call(String.format(LOGIN, "tester", "demo"));
	}

	@Test
	void createdDataAreaIsInitialisedAndItsUserLogsIn() throws Exception {
		// The data area configuration file that the finally block deletes.
		File config = new File("dravedor/Project/Server/DravedorERP/WEB-INF/config/dataArea/dataArea.newarea.xml");
		String url = "jdbc:mysql://127.0.0.1:3306/dravedor_newarea";
		// Dropping and recreating through the demo session gives an empty database even after a
		// failed earlier run.
		ServerCalls.sql("DROP DATABASE IF EXISTS dravedor_newarea", "CREATE DATABASE dravedor_newarea");
		// allowMultiQueries lets the whole schema script run in a single execute call.
		try (Connection connection = DriverManager.getConnection(url + "?allowMultiQueries=true", "dravedor", "dravedor")) {
			connection.createStatement().execute(new String(Files.readAllBytes(Path.of(
					"dravedor/Project/Server/DravedorERP/WEB-INF/config/dataArea.sql")), StandardCharsets.UTF_8));
			connection.createStatement().executeUpdate(
					"INSERT INTO SysUser (UserId, UserName, Password, AutoLogout) VALUES ('newuser', 'New User', '" + BCrypt.hashpw("secret", BCrypt.gensalt()) + "', 0)");
		}
		// 账套的业务日志记录器（ERPServerManager登记的账套监听）记下各监听的初始化
		StringWriter bizLog = new StringWriter();
		// Captures the new data area's business log so the test can check its initialisation
		// message.
		Logger.getLogger("dravedor.erp.framework.logging.BizLog.newarea").addAppender(new WriterAppender(new SimpleLayout(), bizLog));
		try {
			// Creates the data area "newarea", labelled "NewArea", on the new database URL with
			// the given database user and password.
			ServerCalls.call("{'classType':'service','className':'dravedor.erp.framework.services.DataAreaService','methodName':'createDataArea',"
					+ "'returnType':'void','argType':['String','String','String','String','String'],'argValue':['newarea','NewArea','" + url
					+ "','dravedor','dravedor']}");
			assertTrue(bizLog.toString().contains("账套newarea已初始化"), bizLog.toString());
			Collection<?> dataAreas = (Collection<?>) ServerCalls.call("{'classType':'service','className':'dravedor.erp.framework.services.DataAreaService',"
					+ "'methodName':'getDataAreaCollection','returnType':'Collection','argType':[],'argValue':[]}");
			assertTrue(dataAreas.stream().anyMatch(d -> "newarea".equals(((DataArea) d).getName())), String.valueOf(dataAreas));

			// tester is logged out first, then newuser logs into newarea, and the session must
			// carry that data area.
			ServerCalls.call(LOGOUT);
			ServerCalls.call(String.format(LOGIN, "newuser", "newarea"));
			assertEquals("newuser", UserSession.current().getUserId());
			assertEquals("newarea", UserSession.current().getProperty("Dravedor_ERP_Data_Area"));
			ServerCalls.call(LOGOUT);
		} finally {
			// Logs tester back into demo, so the state later tests expect holds even when an
			// assertion above fails.
			ServerCalls.call(String.format(LOGIN, "tester", "demo"));
			ServerCalls.call("{'classType':'service','className':'dravedor.erp.framework.services.DataAreaService','methodName':'disableDataArea',"
					+ "'returnType':'void','argType':['String'],'argValue':['newarea']}");
			config.delete();
			// 禁用的账套的连接池仍握着连接，关闭后才能删除其数据库
			ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, "newarea").close();
			ServerCalls.sql("DROP DATABASE IF EXISTS dravedor_newarea");
		}
	}

	/** 层登记的/ws端点：未标注者只接受已登录的客户端 */
	@ServerEndpoint("/test/user")
	public static class UserEndpoint {
		@OnMessage
		public void onMessage(Session session, String message) throws IOException {
			session.getBasicRemote().sendText(message + "," + UserSession.current().getUserId());
		}
	}

	/**
	 * Marked anonymous, so the dispatcher runs it for a client that sends no session cookie.
	 */
	@ServerEndpoint("/test/anonymous")
	@Authorize(policy = AuthorizePolicy.Anonymous)
	public static class AnonymousEndpoint extends UserEndpoint {
		@Override
		@OnMessage
		public void onMessage(Session session, String message) throws IOException {
			super.onMessage(session, message);
		}
	}

	/** 应答前要花一点时间的端点 */
	@ServerEndpoint("/test/slow")
	public static class SlowEndpoint extends UserEndpoint {
		@Override
		@OnMessage
		public void onMessage(Session session, String message) throws IOException {
			try {
				// The 300 ms pause keeps each reply pending long enough for the other client's
				// messages to arrive meanwhile.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			super.onMessage(session, message);
		}
	}

	/** 连接服务器上的path（带Cookie时以该HttpSession握手），应答及连接被关闭（"closed"）放入answers */
	private static Session connect(String path, String jsessionId, BlockingQueue<String> answers) throws Exception {
		// The Cookie header is added to the handshake only when a session id is given; otherwise
		// the client connects without one.
		ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
			@Override
			public void beforeRequest(Map<String, List<String>> headers) {
				if (jsessionId != null)
					headers.put("Cookie", List.of("JSESSIONID=" + jsessionId));
			}
		}).build();
		return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig endpointConfig) {
				// Every text reply is queued, and onClose queues "closed", so one poll sees either
				// an answer or the closing.
				session.addMessageHandler(String.class, (MessageHandler.Whole<String>) answers::add);
			}

			@Override
			public void onClose(Session session, CloseReason closeReason) {
				answers.add("closed");
			}
		}, config, URI.create(ServerCalls.baseUrl().replace("http:", "ws:") + path));
	}

	/** 连接/ws?wspath=path，发送hello，返回应答，连接被关闭时为关闭原因 */
	private static String exchange(String path, String jsessionId) throws Exception {
		BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		try (Session session = connect("/ws?wspath=" + path, jsessionId, answers)) {
			// If the server has already closed an unauthorised connection, nothing is sent and the
			// answer is "closed"; poll gives null after 10 s without one.
			if (session.isOpen())
				session.getBasicRemote().sendText("hello");
			return answers.poll(10, TimeUnit.SECONDS);
		}
	}

	/** 每个客户端都打开的/websocket_erp连接，count个，以该HttpSession（null时不带）握手 */
	private static List<Session> openModelSockets(int count, String jsessionId) throws Exception {
		// The caller owns the returned sessions and must close them.
		List<Session> sessions = new ArrayList<Session>();
		for (int i = 0; i < count; i++)
			sessions.add(connect("/websocket_erp", jsessionId, new LinkedBlockingQueue<String>()));
		return sessions;
	}

	@Test
	void wsDispatcherRunsRegisteredEndpointsForTheirUsers() throws Exception {
		DispatcherWebSocket.addServerEndpoint(UserEndpoint.class);
		DispatcherWebSocket.addServerEndpoint(AnonymousEndpoint.class);
		String jsessionId = HttpContext.current().getSession().getId();
		// With the cookie the user endpoint answers as tester; without it the connection is
		// closed; the anonymous endpoint answers either way.
		assertEquals("hello,tester", exchange("/test/user", jsessionId));
		assertEquals("closed", exchange("/test/user", null));
		assertEquals("hello,service_anonymous", exchange("/test/anonymous", null));

		// 服务器的工作线程上先后打开过其他客户端的/websocket_erp连接，各客户端仍以自己的身份应答
		List<Session> modelSockets = openModelSockets(30, jsessionId);
		try {
			for (int i = 0; i < 3; i++)
				assertEquals("hello,service_anonymous", exchange("/test/anonymous", null));
			assertEquals("closed", exchange("/test/user", null));
			modelSockets.addAll(openModelSockets(30, null));
			for (int i = 0; i < 3; i++)
				assertEquals("hello,tester", exchange("/test/user", jsessionId));
		} finally {
			// All opened connections, up to sixty, are closed even if an assertion fails.
			for (Session modelSocket : modelSockets)
				modelSocket.close();
		}
	}

	@Test
	void wsMessagesOfTwoClientsAreAllAnsweredSideBySide() throws Exception {
		DispatcherWebSocket.addServerEndpoint(SlowEndpoint.class);
		String jsessionId = HttpContext.current().getSession().getId();
		BlockingQueue<String> first = new LinkedBlockingQueue<String>();
		BlockingQueue<String> second = new LinkedBlockingQueue<String>();
		// Both clients use the same cookie; sends alternate a0, b0, a1 and so on, and each queue
		// must get its own three replies in order.
		try (Session a = connect("/ws?wspath=/test/slow", jsessionId, first);
				Session b = connect("/ws?wspath=/test/slow", jsessionId, second)) {
			for (int i = 0; i < 3; i++) {
				a.getBasicRemote().sendText("a" + i);
				b.getBasicRemote().sendText("b" + i);
			}
			for (int i = 0; i < 3; i++) {
				assertEquals("a" + i + ",tester", first.poll(10, TimeUnit.SECONDS));
				assertEquals("b" + i + ",tester", second.poll(10, TimeUnit.SECONDS));
			}
		}
	}
}
