/*
 * Runs the app market server locally for each test with two accounts, points MarketUtil's static
 * base URL at it, and clears its static cookie before and after. Account credentials are stored as
 * JSON under g3.market in an in-memory preference store, which MarketUtil reaches through a
 * JavaPlugin instance made in setup. The tests upload layers, solutions and plugins through
 * AppMarketServiceImpl. They then query resources, ids and next beta versions through MarketUtil.
 */
package dravedor.gdt.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.core.AppMarketServiceImpl;

/**
 * With the app market stand-in running: log in (a wrong password refused), upload a packed layer,
 * list the developer's resources, take the next beta version number.
 */
class MarketTest {

	private AppMarketServer market;
	private final PreferenceStore preferences = new PreferenceStore();

	@BeforeEach
	void startMarket() throws Exception {
		// Passes user names mapped to passwords, and 0 as the port argument. The address in use is
		// read back through getBaseUrl.
		market = new AppMarketServer(Map.of("dev", "secret", "ops", "secret"), 0);
		market.start();
		MarketUtil.baseUrl = market.getBaseUrl();
		// The cookie is static, so it is reset here and after each test to keep one test's login
		// from carrying over.
		MarketUtil.cookie = null;
		// MarketUtil reads the account from JDT UI's preference key g3.market; outside Eclipse the
		// plug-in instance is made here with an in-memory store.
		new JavaPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
		};
	}

	@AfterEach
	void stopMarket() {
		market.stop();
		MarketUtil.cookie = null;
	}

	private void account(String user, String password) {
		JSONObject json = new JSONObject();
		json.put("username", user);
		json.put("password", password);
		// Overwrites the single g3.market key, so calling this again switches the account
		// MarketUtil logs in with.
		preferences.setValue("g3.market", json.toJSONString());
	}

	@Test
	void loginUploadAndList(@TempDir Path dir) throws Exception {
		account("dev", "wrong");
		RuntimeException refused = assertThrows(RuntimeException.class, MarketUtil::loginToUpdateCookie);
		assertTrue(refused.getMessage().startsWith("账号校验错误"), refused.getMessage());
		// After a refused login the market reports as unavailable.
		assertTrue(!MarketUtil.isAvailable());

		account("dev", "secret");
		assertTrue(MarketUtil.isAvailable());
		// A successful availability check leaves a cookie set.
		assertNotNull(MarketUtil.cookie);

		// A packed layer: the .lyr archive with the Layer.xml the pack writes (name, nameSpace, label, version).
		File lyr = pack(dir.resolve("layer_obj_1.2.0.lyr").toFile(), "Layer.xml",
				"<layer><name>obj</name><nameSpace>com.acme.obj</nameSpace><label>对象层</label><version>1.2.0</version></layer>");
		// The arguments are the layer name, the archive, the description and false.
		new AppMarketServiceImpl().uploadPedestal("obj", lyr, "首个版本", false);

		JSONArray resources = MarketUtil.loadDomainInfo("obj");
		assertEquals(1, resources.size());
		assertEquals("1.2.0", resources.getJSONObject(0).getString("version"));
		assertEquals("首个版本", resources.getJSONObject(0).getString("description"));
		// Looking the layer's domain id up by name and namespace must give the same id as the
		// listing.
		String domainId = MarketUtil.getLayerDomainId("obj", "com.acme.obj");
		assertEquals(resources.getJSONObject(0).getString("domainId"), domainId);

		JSONObject body = new JSONObject();
		body.put("nameSpace", "com.acme.obj");
		// Type 2 is used with the layer namespace here, and type 0 with the solution id in the
		// next test.
		body.put("type", 2);
		body.put("versionId", "1.3.0");
		// Nothing has been uploaded for 1.3.0, so the next beta is beta.1.
		assertEquals("1.3.0-beta.1", MarketUtil.fetchBetaVersion(body));
	}

	@Test
	void uploadSolutionAndPluginThenListPlugins(@TempDir Path dir) throws Exception {
		account("dev", "secret");
		AppMarketServiceImpl service = new AppMarketServiceImpl();
		// .gpk: Application.xml <application><id/><version/> beside the .app and webpage.zip
		service.uploadSolution(pack(dir.resolve("crm.gpk").toFile(), "Application.xml",
				"<application><id>crm</id><version>2.0.0-beta.1</version></application>"), "应用", false, true);
		service.uploadSolutionPlugin(pack(dir.resolve("sales.plugin").toFile(), "ApplicationPlugin.xml",
				"<solutionPlugin><id>p1</id><name>sales</name><label>销售</label><version>1.0.0</version>"
						+ "<solutionName>crm</solutionName></solutionPlugin>"), "插件", false, false);

		JSONObject body = new JSONObject();
		body.put("nameSpace", "crm");
		body.put("type", 0);
		body.put("versionId", "2.0.0");
		// The solution was uploaded as 2.0.0-beta.1, so the next beta for 2.0.0 is beta.2.
		assertEquals("2.0.0-beta.2", MarketUtil.fetchBetaVersion(body));

		String pluginId = MarketUtil.getAppPluginId("crm", "sales");
		assertNotNull(pluginId);
		// A plugin name that was never uploaded gives a null id.
		assertEquals(null, MarketUtil.getAppPluginId("crm", "stock"));
	}

	@Test
	void uploadAfterTheAccountIsChangedGoesOutAsTheNewAccount(@TempDir Path dir) throws Exception {
		account("dev", "secret");
		assertTrue(MarketUtil.isAvailable());
		// 首选项中换了账号，下一次上传以新账号登录
		account("ops", "secret");
		new AppMarketServiceImpl().uploadPedestal("obj", pack(dir.resolve("layer_obj_1.0.0.lyr").toFile(), "Layer.xml",
				"<layer><name>obj</name><nameSpace>com.acme.obj</nameSpace><label>对象层</label><version>1.0.0</version></layer>"), "ops", false);
		account("dev", "secret");
		// The resources are listed per account. The ops upload is invisible to dev and visible to
		// ops.
		assertEquals(0, MarketUtil.loadDomainInfo("obj").size());
		account("ops", "secret");
		assertEquals(1, MarketUtil.loadDomainInfo("obj").size());
	}

	/**
	 * Writes a zip holding one descriptor entry, prefixed with a UTF-8 XML declaration.
	 */
	private static File pack(File file, String descriptor, String xml) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(descriptor));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return file;
	}
}
