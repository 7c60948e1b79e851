/*
 * Starts the server from the dravedor directory in embedded Tomcat once for the class, then checks
 * it over real HTTP and WebSocket connections. The service servlet refuses commands without a
 * licence and reports malformed requests. The dispatcher's private getResult, called by
 * reflection, answers behind the licence check. Uploads land under the temporary directory while
 * escaping paths are refused, and the websocket_erp endpoint echoes a heartbeat. StartedListener
 * counts serverStarted calls, so start can check that listeners run exactly once.
 */
package dravedor.erp.framework.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.CommandType;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerListener;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaSwitcher;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.OnMessage;
import javax.websocket.Session;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 服务器如README所述在内嵌Tomcat中启动：命令经ServiceControllerServlet得到应答（无License时被拒绝，
 * 不合规范的请求得到协议错误），WebSocket心跳被回送。
 */
class ServerStartTest {

	private static Tomcat tomcat;

	/**
	 * Built from the port configured in server.xml.
	 */
	private static String base;

	/** 扩展资源（测试资源META-INF/dravedor/dravedor.erp.framework.core.ObjectContainer）声明的ServerListener */
	public static class StartedListener implements ServerListener {
		/**
		 * Reset before launch, so the count covers only this start.
		 */
		static int started;

		public void serverStarted() {
			started++;
		}

		public void serverStopping() {
		}
	}

	@BeforeAll
	static void start() throws Exception {
		StartedListener.started = 0;
		tomcat = TomcatLauncher.start(new File("dravedor"));
		base = "http://127.0.0.1:" + TomcatLauncher.getHttpPort(new File("dravedor/Tomcat/conf/server.xml")) + "/DravedorERP";
		assertTrue(ServerStat.getStat().isStarted());
		// Exactly one serverStarted call must have reached the listener during startup.
		assertEquals(1, StartedListener.started);
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private static JSONObject post(String request) throws Exception {
		// Sends the command as a URL-encoded "request" form field and parses the reply as JSON
		// carrying status and msg.
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/service").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("request=" + URLEncoder.encode(request, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void commandsAreAnsweredAndRefusedWithoutLicence() throws Exception {
		JSONObject refused = post("{\"classType\":\"service\",\"className\":\"dravedor.erp.framework.services.DataAreaService\","
				+ "\"methodName\":\"getDataAreas\",\"returnType\":\"String\",\"argType\":[],\"argValue\":[]}");
		// Status 1, with a message naming the licence, marks the refusal.
		assertEquals(1, refused.getIntValue("status"));
		assertTrue(refused.getString("msg").contains("License"), refused.getString("msg"));

		// Text that is not JSON fails with an "Invoke failed" message, while the literal "null"
		// gets the protocol error text.
		JSONObject malformed = post("{bad");
		assertEquals(1, malformed.getIntValue("status"));
		assertTrue(malformed.getString("msg").startsWith("Invoke failed"));

		assertEquals("客户端传入的request数据结构不符合通信规范！", post("null").getString("msg"));
	}

	/**
	 * Builds a service command on DataAreaService with empty argument lists.
	 */
	private static Command command(String methodName, String returnType) {
		Command command = new Command();
		command.classType = "service";
		command.className = "dravedor.erp.framework.services.DataAreaService";
		command.methodName = methodName;
		command.returnType = returnType;
		command.argType = new ArrayList<String>();
		command.argValue = new ArrayList<Object>();
		return command;
	}

	/** 许可检查之后的一步（ServiceDispatcher.getResult）在运行中服务器的对象上应答GetDataAreas与普通命令 */
	@Test
	void commandsBehindTheLicenceCheckAreAnsweredByTheDispatcher() throws Exception {
		// 许可检查仍然有效：经HTTP的普通命令被拒绝
		JSONObject refused = post("{\"classType\":\"service\",\"className\":\"dravedor.erp.framework.services.DataAreaService\","
				+ "\"methodName\":\"getDataAreaCollection\",\"returnType\":\"Collection\",\"argType\":[],\"argValue\":[]}");
		assertEquals(1, refused.getIntValue("status"));
		assertTrue(refused.getString("msg").contains("License"), refused.getString("msg"));

		// getResult is private, so it is reached by reflection and made accessible.
		Method getResult = ServiceDispatcher.class.getDeclaredMethod("getResult", Command.class, boolean.class);
		getResult.setAccessible(true);
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		// 与callWithCommand相同：以当前层的类加载器执行
		Thread.currentThread().setContextClassLoader(ObjectContainer.getInstance(ClassLoaderManager.class)
				.getLayerClassLoader(ObjectContainer.getInstance(LayerManager.class).getCurrentLayer().getLayerName()));
		try {
			Command getDataAreas = command("getDataAreas", "String");
			assertEquals(CommandType.GetDataAreas, getDataAreas.getCommandType());
			// getDataAreas is recognised as a GetDataAreas command and answers with XML that lists
			// the demo data area.
			String xml = (String) getResult.invoke(null, getDataAreas, false);
			assertTrue(xml.contains("<dataArea id=\"demo\">"), xml);

			Command collection = command("getDataAreaCollection", "Collection");
			assertEquals(CommandType.Normal, collection.getCommandType());
			// A Normal command needs a current data area, so demo is put in use around the call
			// and released in finally.
			DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
			switcher.startUsingDataArea("demo");
			try {
				Collection<?> dataAreas = (Collection<?>) getResult.invoke(null, collection, true);
				assertTrue(dataAreas.stream().anyMatch(d -> "demo".equals(((DataArea) d).getName())), String.valueOf(dataAreas));
			} finally {
				switcher.endUsingDataArea("demo");
			}
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	/** 上传content；formField不为null时，文件部分之前先发一个普通表单字段 */
	private static int upload(String path, String content, String formField) throws Exception {
		// Each multipart part opens with "--" plus the boundary, and the body closes with the
		// boundary followed by "--".
		String boundary = "----UploadBoundary";
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/upload?path="
				+ URLEncoder.encode(path, "UTF-8")).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = connection.getOutputStream()) {
			// The optional "note" field goes before the file part, to check that the file still
			// takes the path from the request.
			if (formField != null) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\n" + formField + "\r\n")
						.getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"client.txt\"\r\n"
					+ "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// Returns only the status code, which HttpURLConnection gives for a 500 without throwing.
		return connection.getResponseCode();
	}

	/** 上传的文件落在FileUpLoadManagerImpl所定的目录下；超出基准目录的路径被拒绝 */
	@Test
	void uploadedFileLandsUnderTheTmpDirAndEscapingPathIsRefused() throws Exception {
		// The "@tmp/uploads/..." paths used below resolve to this directory under the
		// environment's temp dir.
		File dir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir(), "uploads");
		// Where the refused upload would land, two directories above the resource directory.
		File escaped = new File(FrameworkEnvironment.getResourceDir(), "../../escape.txt");
		try {
			assertEquals(200, upload("@tmp/uploads/landed.txt", "uploaded text", null));
			assertEquals("uploaded text", new String(Files.readAllBytes(new File(dir, "landed.txt").toPath()), StandardCharsets.UTF_8));
			// 文件前的表单字段不影响文件取请求的名称
			assertEquals(200, upload("@tmp/uploads/named.txt", "after a field", "a note"));
			assertEquals("after a field", new String(Files.readAllBytes(new File(dir, "named.txt").toPath()), StandardCharsets.UTF_8));

			// A path that climbs above the base directory gets 500, and nothing is written
			// outside.
			assertEquals(500, upload("../../escape.txt", "outside", null));
			assertFalse(escaped.exists(), escaped.getPath());
		} finally {
			// The uploads and any escaped file are removed whether the assertions pass or not.
			FileUtils.deleteDirectory(dir);
			FileUtils.deleteQuietly(escaped);
		}
	}

	@ClientEndpoint
	public static class HeartBeatClient {
		/**
		 * Holds one message, enough for the single echoed heartbeat.
		 */
		final BlockingQueue<String> messages = new ArrayBlockingQueue<String>(1);

		@OnMessage
		public void onMessage(String message) {
			messages.add(message);
		}
	}

	@Test
	void websocketHeartBeatIsEchoed() throws Exception {
		HeartBeatClient client = new HeartBeatClient();
		try (Session session = ContainerProvider.getWebSocketContainer().connectToServer(client,
				URI.create(base.replace("http:", "ws:") + "/websocket_erp"))) {
			session.getBasicRemote().sendText("HeartBeat");
			// Waits up to 10 s; poll returns null on timeout, which fails the comparison.
			assertEquals("HeartBeat", client.messages.poll(10, TimeUnit.SECONDS));
		}
	}
}
