/*
 * Drives a running server through ServerCalls. Each test sends a JSON call description naming the
 * class type, class, method, argument types and argument values, then checks the result or the
 * rows the call left in a database. start boots the server once and seeds three Currency rows for
 * the view test to filter. stop deletes every Currency code the tests create, the imported ones
 * included, before stopping the server. The import test reads its rows back through the same view
 * service, so it also depends on that service. The password test ends by restoring the old
 * password, so the first two calls hold on the next run.
 */
package dravedor.erp.gotmodel.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.web.ServerCalls;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 运行中的服务器上：万能视图查询、sys层Currency表的导入、经WebSocket推送给用户的消息、客户端操作日志。
 */
class ServerJobsTest {

	/**
	 * Lists the three seeded codes and the two the import test writes. start passes it ahead of
	 * the insert, so rows left by an earlier run are removed before the seed rows go in.
	 */
	private static final String CLEAN = "DELETE FROM Currency WHERE Code IN ('UVA', 'UVB', 'IVA', 'IMA', 'IMB')";

	@BeforeAll
	static void start() throws Exception {
		// The server must be up before the seed SQL and before every call in the tests.
		ServerCalls.start();
		// IVA does not start with UV, so the view test proves that the wildcard filters rows
		// rather than returning the whole table.
		ServerCalls.sql(CLEAN, "INSERT INTO Currency (RecVersion, Code, Name) VALUES (0, 'UVA', 'View A'), (0, 'UVB', 'View B'), (0, 'IVA', 'View C')");
	}

	@AfterAll
	static void stop() throws Exception {
		// The try/finally stops the server even if the cleanup SQL throws.
		try {
			ServerCalls.sql(CLEAN);
		} finally {
			ServerCalls.stop();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void universalViewReturnsTheRowsOfItsConditions() throws Exception {
		// Of the seeds UVA, UVB and IVA, only the first two match 'UV*', and DESC on Code puts UVB
		// before UVA. Each row comes back as a map keyed by the field's alias, here 'code'.
		List<Map<String, Object>> rows = (List<Map<String, Object>>) ServerCalls.call("{'classType':'service','className':'dravedor.erp.gotmodel.services.UniversalViewService',"
				+ "'methodName':'executeQuery','returnType':'List','argType':['dravedor.erp.gotmodel.sqlquery.QueryTable'],"
				+ "'argValue':[{'remoteClass':'dravedor.erp.gotmodel.sqlquery.QueryTable','tableName':'Currency','aliasName':'t',"
				+ "'queryFields':[{'fieldName':'Code','aliasName':'code'}],'queryConditions':[{'fieldName':'Code','fieldValue':'UV*'}],"
				+ "'queryOrderBy':[{'fieldName':'Code','orderBy':'DESC'}]}]}");
		assertEquals(List.of(Map.of("code", "UVB"), Map.of("code", "UVA")), rows);
	}

	@Test
	void importWritesItsRows() throws Exception {
		// classType 'new' makes the server create the import class itself. The single argument is
		// a list of rows: the first row names the columns Code and Name, and two data rows follow.
		ServerCalls.call("{'classType':'new','className':'dravedor.erp.layers.sys.imports.ImportTable_Currency','methodName':'importRows',"
				+ "'returnType':'CommandResult','argType':['List'],'argValue':[[['Code','Name'],[' ima ','Import A'],['IMB','Import B']]]}");
		// Matching the IM prefix in ascending Code order fixes the order of the expected list.
		List<?> rows = (List<?>) ServerCalls.call("{'classType':'service','className':'dravedor.erp.gotmodel.services.UniversalViewService',"
				+ "'methodName':'executeQuery','returnType':'List','argType':['dravedor.erp.gotmodel.sqlquery.QueryTable'],"
				+ "'argValue':[{'remoteClass':'dravedor.erp.gotmodel.sqlquery.QueryTable','tableName':'Currency','aliasName':'t',"
				+ "'queryFields':[{'fieldName':'Code','aliasName':'code'},{'fieldName':'Name','aliasName':'name'}],"
				+ "'queryConditions':[{'fieldName':'Code','fieldValue':'IM*'}],'queryOrderBy':[{'fieldName':'Code'}]}]}");
		// 字段按表定义格式化（去空格、转大写）
		assertEquals(List.of(Map.of("code", "IMA", "name", "Import A"), Map.of("code", "IMB", "name", "Import B")), rows);
		// 框架及层之外的类不为客户端创建
		assertThrows(ERPException.class, () -> ServerCalls.call("{'classType':'new','className':'java.util.ArrayList',"
				+ "'methodName':'size','returnType':'int','argType':[],'argValue':[]}"));
	}

	@Test
	void messageReachesTheUsersSocket() throws Exception {
		// 登录时用户会话ID记入了HttpSession；WebSocket经同一HttpSession握手
		String jsessionId = HttpContext.current().getSession().getId();
		// The queue holds one message, so a second delivery would make add throw inside the
		// handler instead of being queued.
		BlockingQueue<String> messages = new ArrayBlockingQueue<String>(1);
		ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
			@Override
			public void beforeRequest(Map<String, List<String>> headers) {
				// beforeRequest adds the cookie to the handshake request, so the upgrade carries
				// the same session ID as the HTTP calls.
				headers.put("Cookie", List.of("JSESSIONID=" + jsessionId));
			}
		}).build();
		// The socket URL is the server's base URL with the http scheme swapped for ws, plus
		// /websocket_erp. The handler is attached in onOpen, as the socket opens, and
		// try-with-resources closes the session when the test ends.
		try (Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig endpointConfig) {
				session.addMessageHandler(String.class, (MessageHandler.Whole<String>) messages::add);
			}
		}, config, URI.create(ServerCalls.baseUrl().replace("http:", "ws:") + "/websocket_erp"))) {
			// 指定了另一会话的消息不发到本会话；占位会话id发到该用户的所有会话
			for (String to : new String[] { "other,tester", "userSessionId,tester" }) {
				// The to value is a session ID and a user ID joined by a comma. 'other' is sent
				// first, so if it were delivered it would be the message that gets polled.
				ServerCalls.call("{'classType':'new','className':'dravedor.erp.framework.message.MessageRun','methodName':'dispatch',"
						+ "'returnType':'void','argType':['MessageObject'],'argValue':[{'remoteClass':'dravedor.erp.framework.message.MessageObject',"
						+ "'type':'notice','to':'" + to + "','body':'hello'}]}");
			}
			// poll waits at most ten seconds and gives null on timeout, so a lost message fails
			// the test instead of hanging it.
			JSONObject message = JSON.parseObject(messages.poll(10, TimeUnit.SECONDS));
			assertEquals("hello", message.getString("body"));
			// Checking to proves that the delivered message is the placeholder one, not the one
			// addressed to 'other'.
			assertEquals("userSessionId,tester", message.getString("to"));
		}
	}

	/** 改密码：老密码不符时不改；库中存的是新密码的散列 */
	@Test
	void changedPasswordIsStoredAsItsHash() throws Exception {
		// The arguments are user, old password and new password; the two %s slots take the old and
		// new values.
		String change = "{'classType':'service','className':'dravedor.erp.gotmodel.services.MixedService','methodName':'changePassword',"
				+ "'returnType':'boolean','argType':['String','String','String'],'argValue':['tester','%s','%s']}";
		// A wrong old password must return false and leave 'secret' in place, or the next call
		// would also fail.
		assertEquals(false, ServerCalls.call(String.format(change, "wrong", "changed")));
		assertEquals(true, ServerCalls.call(String.format(change, "secret", "changed")));
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/dravedor_demo", "dravedor", "dravedor");
				ResultSet rs = connection.createStatement().executeQuery("SELECT Password FROM SysUser WHERE UserId = 'tester'")) {
			assertTrue(rs.next());
			// The stored value is passed as the failure message, so a failed assertion shows what
			// was actually stored.
			assertFalse(rs.getString(1).contains("changed"), rs.getString(1));
			// checkpw hashes 'changed' with the salt held in the stored value and compares the
			// results, which ties the stored hash to the new password.
			assertTrue(BCrypt.checkpw("changed", rs.getString(1)));
		}
		// Restores the old password, so the wrong/right pair above starts from 'secret' again.
		assertEquals(true, ServerCalls.call(String.format(change, "changed", "secret")));
	}

	@Test
	void clientBehaviourIsWrittenToTheLoggingDatabase() throws Exception {
		// nanoTime makes the operation ID unique per run, so the query sees only this run's rows
		// and the cleanup deletes only them.
		String operationId = "behaviour-" + System.nanoTime();
		// This record carries no dataArea, yet the query below expects 'demo' for it, so the
		// server must fill in the data area on this path.
		ServerCalls.call("{'classType':'service','className':'dravedor.erp.framework.services.ClientLoggingService','methodName':'clientBehavior',"
				+ "'returnType':'void','argType':['com.alibaba.fastjson.JSONArray'],'argValue':[[{'userId':'tester','userName':'Tester',"
				+ "'clientSessionId':'c1','dateTime':'1767225600000','operationId':'" + operationId + "','formId':'40000001','remark':'form opened'}]]}");
		// 客户端的saveLog经HTTP到ServiceDispatcher.clientLogging（在许可检查之前），账套取自记录
		HttpURLConnection http = (HttpURLConnection) new URL(ServerCalls.baseUrl() + "/service").openConnection();
		// With output enabled, getOutputStream turns the request into a POST whose body is a
		// single form field named request.
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			// After URL-encoding, every encoded single quote %27 becomes an encoded double quote
			// %22. This raw HTTP path therefore receives double-quoted JSON, while the literal
			// here can still use single quotes.
			out.write(("request=" + URLEncoder.encode("{'classType':'service','className':'dravedor.erp.framework.services.ClientLoggingService',"
					+ "'methodName':'saveLog','returnType':'void','argType':['Map'],'argValue':[{'operate':[{'dataArea':'demo','userId':'tester',"
					+ "'dateTime':'1767225600000','operationId':'" + operationId + "','formId':'40000002'}]}]}", "UTF-8").replace("%27", "%22"))
					.getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request and waits for the reply, so the log rows are queried
		// only after the server has handled it.
		assertEquals(200, http.getResponseCode());
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/dravedor_log", "dravedor", "dravedor")) {
			try (ResultSet rs = connection.createStatement().executeQuery("SELECT DataArea, UserId, FormId, DateTime FROM Log_ClientBehavior"
					+ " WHERE OperationId = '" + operationId + "' ORDER BY FormId")) {
				// ORDER BY FormId returns the ServerCalls record 40000001 before the HTTP record
				// 40000002, matching the order of this loop.
				for (String formId : new String[] { "40000001", "40000002" }) {
					assertTrue(rs.next());
					assertEquals("demo", rs.getString(1));
					assertEquals("tester", rs.getString(2));
					assertEquals(formId, rs.getString(3));
					// Both records sent dateTime as a string of milliseconds, and the column must
					// give back the same epoch milliseconds.
					assertEquals(1767225600000L, rs.getTimestamp(4).getTime());
				}
			} finally {
				// Runs in finally, so this run's rows are removed even when an assertion fails.
				connection.createStatement().executeUpdate("DELETE FROM Log_ClientBehavior WHERE OperationId = '" + operationId + "'");
			}
		}
	}
}
