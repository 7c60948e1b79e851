package dravedor.erp.framework.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.ServerStat;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 服务器如README所述在内嵌Tomcat中启动：命令经ServiceControllerServlet得到应答（无License时被拒绝，
 * 不合规范的请求得到协议错误），WebSocket心跳被回送。
 */
class ServerStartTest {

	private static Tomcat tomcat;

	private static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TomcatLauncher.start(new File("dravedor"));
		base = "http://127.0.0.1:" + TomcatLauncher.getHttpPort(new File("dravedor/Tomcat/conf/server.xml")) + "/DravedorERP";
		assertTrue(ServerStat.getStat().isStarted());
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private static JSONObject post(String request) throws Exception {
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
		assertEquals(1, refused.getIntValue("status"));
		assertTrue(refused.getString("msg").contains("License"), refused.getString("msg"));

		JSONObject malformed = post("{bad");
		assertEquals(1, malformed.getIntValue("status"));
		assertTrue(malformed.getString("msg").startsWith("Invoke failed"));

		assertEquals("客户端传入的request数据结构不符合通信规范！", post("null").getString("msg"));
	}

	@ClientEndpoint
	public static class HeartBeatClient {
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
			assertEquals("HeartBeat", client.messages.poll(10, TimeUnit.SECONDS));
		}
	}
}
