/*
 * Stand-in: this is a stand-in for the app market server (应用商店), another program of the maker that
 * is not part of this project and cannot be had. It serves, on 127.0.0.1 and the port given to it, the
 * endpoints that MarketUtil and AppMarketServiceImpl call, under the context path /web:
 *   POST /account/login, POST /account/checkonline, POST /appuser/fetchBetaVersion,
 *   POST /developer/devResourceList, GET /appuser/PluginlistNew,
 *   POST /developer/uploadPedestal, /developer/uploadPlugin, /developer/uploadApp (multipart).
 * Accounts are given to its constructor; uploaded packages are kept in memory, their name, namespace
 * and version read from the definition file inside the package (Layer.xml, ApplicationPlugin.xml,
 * Application.xml), and every answer is made from what was uploaded. Nothing is written to disk.
 * Point the client at it with MarketUtil.baseUrl = server.getBaseUrl() (or -Ddravedor.market.baseUrl=...).
 */
package dravedor.gdt.market;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 应用商店替身：账号登录、会话校验、Beta版本号、开发者资源列表、插件列表与上传，数据保存在内存中。
 */
public class AppMarketServer {

	private static final String CONTEXT = "/web";
	private static final String COOKIE_NAME = "MARKETSESSION";

	private final Map<String, String> accounts;
	private final HttpServer server;
	/** 会话 -> 账号 */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** 已上传的资源，按上传顺序 */
	private final List<JSONObject> resources = new ArrayList<>();
	/** type|name|namespace -> 商店内的资源id */
	private final Map<String, String> ids = new HashMap<>();

	/**
	 * @param accounts 账号 -> 密码
	 * @param port 监听端口(127.0.0.1)，0 为任选空闲端口
	 */
	public AppMarketServer(Map<String, String> accounts, int port) throws IOException {
		this.accounts = new HashMap<>(accounts);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(CONTEXT, this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** 形如 http://127.0.0.1:port/web，供 MarketUtil.baseUrl 使用 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
	}

	/** 用法：AppMarketServer port account=password ... */
	public static void main(String[] args) throws IOException {
		Map<String, String> accounts = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			accounts.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		AppMarketServer market = new AppMarketServer(accounts, Integer.parseInt(args[0]));
		market.start();
		System.out.println("app market stand-in at " + market.getBaseUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
			byte[] body = exchange.getRequestBody().readAllBytes();
			if ("/account/login".equals(path)) {
				answer = login(exchange, parseQuery(new String(body, StandardCharsets.UTF_8)));
			} else {
				String account = sessions.get(sessionOf(exchange));
				if ("/account/checkonline".equals(path)) {
					answer = account == null ? error(1, "未登录") : ok();
				} else if (account == null) {
					answer = error(401, "未登录或会话已失效");
				} else if ("/appuser/fetchBetaVersion".equals(path)) {
					answer = fetchBetaVersion(JSONObject.parseObject(new String(body, StandardCharsets.UTF_8)));
				} else if ("/developer/devResourceList".equals(path)) {
					answer = devResourceList(account, JSONObject.parseObject(new String(body, StandardCharsets.UTF_8)));
				} else if ("/appuser/PluginlistNew".equals(path)) {
					answer = pluginList(parseQuery(exchange.getRequestURI().getRawQuery()));
				} else if ("/developer/uploadPedestal".equals(path)) {
					answer = upload(account, "layer", "Layer.xml", exchange, body);
				} else if ("/developer/uploadPlugin".equals(path)) {
					answer = upload(account, "plugin", "ApplicationPlugin.xml", exchange, body);
				} else if ("/developer/uploadApp".equals(path)) {
					answer = upload(account, "app", "Application.xml", exchange, body);
				} else {
					byte[] notFound = ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8);
					exchange.sendResponseHeaders(404, notFound.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(notFound);
					}
					return;
				}
			}
		} catch (Exception e) {
			answer = error(500, String.valueOf(e.getMessage()));
		}
		byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject login(HttpExchange exchange, Map<String, String> form) {
		String account = form.get("userAccount");
		String password = accounts.get(account);
		if (account == null || password == null || !password.equals(form.get("password"))) {
			return error(1, "账号或密码错误");
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, account);
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + session + "; Path=" + CONTEXT);
		return ok();
	}

	/** 下一个Beta版本号：versionId-beta.n，n 为该资源此版本已有的Beta上传数加一 */
	private synchronized JSONObject fetchBetaVersion(JSONObject body) {
		String type = typeName(body.getIntValue("type"));
		String nameSpace = body.getString("nameSpace");
		String prefix = body.getString("versionId") + "-beta.";
		int n = 1;
		for (JSONObject r : resources) {
			if (r.getString("type").equals(type) && (nameSpace.equals(r.getString("name")) || nameSpace.equals(r.getString("namespace")))
					&& r.getString("version").startsWith(prefix)) {
				n++;
			}
		}
		JSONObject answer = ok();
		answer.put("content", prefix + n);
		return answer;
	}

	/** fetchBetaVersion 的 type：0 应用，1 插件，2 底座层 */
	private static String typeName(int type) {
		return type == 0 ? "app" : type == 1 ? "plugin" : "layer";
	}

	/** 开发者本人上传的资源中 type 相同、名称或id 为 doMain 的各版本，放在键 doMain 下 */
	private synchronized JSONObject devResourceList(String account, JSONObject dto) {
		String domain = dto.getString("doMain");
		String type = dto.getString("type");
		JSONArray list = new JSONArray();
		for (JSONObject r : resources) {
			if (r.getString("developer").equals(account) && r.getString("type").equals(type)
					&& (domain.equals(r.getString("name")) || domain.equals(r.getString("domainId")))) {
				list.add(r);
			}
		}
		JSONObject answer = ok();
		answer.put(domain, list);
		return answer;
	}

	/** 插件列表(每个插件取最近一次上传)，info 不为空时只列该应用的插件 */
	private synchronized JSONObject pluginList(Map<String, String> query) {
		String appId = query.get("info");
		Map<String, JSONObject> latest = new LinkedHashMap<>();
		for (JSONObject r : resources) {
			if ("plugin".equals(r.getString("type")) && (appId == null || appId.isEmpty() || appId.equals(r.getString("solutionName")))) {
				JSONObject plugin = new JSONObject();
				plugin.put("AppId", r.getString("solutionName"));
				plugin.put("PluginNameSpace", r.getString("name"));
				plugin.put("AppPluginId", r.getString("domainId"));
				plugin.put("version", r.getString("version"));
				latest.put(r.getString("domainId"), plugin);
			}
		}
		JSONObject answer = ok();
		answer.put("content", new JSONArray(new ArrayList<Object>(latest.values())));
		return answer;
	}

	private JSONObject upload(String account, String type, String descriptor, HttpExchange exchange, byte[] body)
			throws Exception {
		Map<String, byte[]> parts = new HashMap<>();
		Map<String, String> fileNames = new HashMap<>();
		parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body, parts, fileNames);
		byte[] file = parts.get("file");
		if (file == null || file.length == 0) {
			return error(2, "没有上传文件");
		}
		// .lyrs 多层包：本层的定义在其中的 layer_<层名>.lyr 里
		if ("layer".equals(type) && parts.containsKey("layerName") && fileNames.get("file").endsWith(".lyrs")) {
			file = zipEntry(file, "layer_" + text(parts, "layerName") + ".lyr");
			if (file == null) {
				return error(3, "多层包中没有本层");
			}
		}
		byte[] xml = zipEntry(file, descriptor);
		if (xml == null) {
			return error(3, "包中没有" + descriptor);
		}
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml))
				.getDocumentElement();
		JSONObject r = new JSONObject(true);
		r.put("type", type);
		r.put("name", "app".equals(type) ? child(root, "id") : child(root, "name"));
		r.put("namespace", "layer".equals(type) ? child(root, "nameSpace") : r.getString("name"));
		r.put("label", child(root, "label"));
		r.put("version", child(root, "version"));
		r.put("solutionName", child(root, "solutionName"));
		r.put("fileName", fileNames.get("file"));
		r.put("size", parts.get("file").length);
		r.put("description", text(parts, "description"));
		r.put("beta", Boolean.parseBoolean(text(parts, "isBeta")));
		r.put("developer", account);
		r.put("uploadTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		synchronized (this) {
			String key = type + "|" + r.getString("solutionName") + "|" + r.getString("name") + "|" + r.getString("namespace");
			r.put("domainId", ids.computeIfAbsent(key, k -> UUID.randomUUID().toString()));
			resources.add(r);
		}
		JSONObject answer = ok();
		answer.put("content", r.getString("domainId"));
		return answer;
	}

	private static String child(Element root, String name) {
		NodeList nodes = root.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static String text(Map<String, byte[]> parts, String name) {
		byte[] value = parts.get(name);
		return value == null ? "" : new String(value, StandardCharsets.UTF_8);
	}

	/** zip 中名为 name(或以 /name 结尾)的条目 */
	private static byte[] zipEntry(byte[] zip, String name) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				String n = entry.getName().replace('\\', '/');
				if (n.equals(name) || n.endsWith("/" + name)) {
					return in.readAllBytes();
				}
			}
		}
		return null;
	}

	/** multipart/form-data：各部分按 name 放入 parts，文件部分的 filename 放入 fileNames */
	private static void parseMultipart(String contentType, byte[] body, Map<String, byte[]> parts,
			Map<String, String> fileNames) {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			parts.put(name, value);
			if (fileName != null) {
				fileNames.put(name, fileName);
			}
			pos = next;
		}
	}

	private static String attribute(String headers, String attribute) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new HashMap<>();
		if (query == null) {
			return map;
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String sessionOf(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null) {
			return "";
		}
		for (String c : cookie.split(";")) {
			String t = c.trim();
			if (t.startsWith(COOKIE_NAME + "=")) {
				return t.substring(COOKIE_NAME.length() + 1);
			}
		}
		return "";
	}

	private static JSONObject ok() {
		JSONObject json = new JSONObject();
		json.put("errcode", 0);
		return json;
	}

	private static JSONObject error(int code, String message) {
		JSONObject json = new JSONObject();
		json.put("errcode", code);
		json.put("errmsg", message);
		return json;
	}
}
