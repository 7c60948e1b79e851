/*
 * Static client for the app market web service. The account name, password and Beta experience
 * code are read from the "g3.market" JSON value in the JDT plugin preference store. A session
 * cookie from the login endpoint is kept in static fields and shared by all callers; getCookie
 * reuses it, logs in again when the configured account has changed, and otherwise asks the
 * checkonline endpoint whether it is still valid. Each request method opens its own HTTP client
 * and sends the cookie. It treats any status other than 200 as an error, and it treats only
 * errcode 0 in the JSON reply as success.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.tools.StringHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jdt.internal.ui.JavaPlugin;

public class MarketUtil {

	/**
	 * Read once when the class loads; the system property overrides the default, and the field is
	 * public so it can be changed at run time.
	 */
	public static String baseUrl = System.getProperty("dravedor.market.baseUrl", "https://appmarket.example:55008/web");
	/**
	 * Set-Cookie value from the last successful login; stays null until a login succeeds.
	 */
	public static String cookie = null;

	/***
	 * 是否可用，可用的条件如下：<br/>
	 * 1. 有个人账户设置<br/>
	 * 2. 可登陆<br/>
	 * 
	 * @return
	 */
	public static boolean isAvailable() {
		// A blank account returns false with no network call; otherwise getCookie may log in, and
		// any failure there also gives false.
		if (StringUtils.isBlank(getUserAccount()))
			return false;
		try {
			return StringUtils.isNotBlank(getCookie());
		} catch (Exception e) {
			return false;
		}

	}

	/***
	 * 请求版本号
	 * 
	 * @param body
	 * @return
	 */
	public static String fetchBetaVersion(JSONObject body) {
		try {
			String baseUrl = MarketUtil.baseUrl;
			try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
				HttpPost httpPost = new HttpPost(String.format("%s/appuser/fetchBetaVersion", baseUrl));
				// getCookie may itself send a login or check request before this one is sent.
				httpPost.addHeader("Cookie", getCookie());

				httpPost.setHeader("Content-type", "application/json");
				StringEntity entity = new StringEntity(body.toJSONString(), "UTF-8");
				httpPost.setEntity(entity);
				try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new RuntimeException(
								"应用市场网络请求错误, http code=" + response.getStatusLine().getStatusCode());
					} else {
						HttpEntity he = response.getEntity();
						JSONObject json = JSONObject.parseObject(EntityUtils.toString(he, "utf-8"));
						int errcode = json.getIntValue("errcode");
						// A reply with a nonzero errcode gives null. A non-200 status throws, and
						// the outer catch wraps that exception again.
						if (errcode == 0) {
							return json.getString("content");
						} else {
							return null;
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("获取Beta版本号时出现异常", e);
		}
	}

	/***
	 * 层类型
	 * 
	 * @param domainName
	 * @return [layer1, layer2]
	 */
	public static JSONArray loadDomainInfo(String domainName) {
		try {
			String baseUrl = MarketUtil.baseUrl;
			try (CloseableHttpClient httpClient = HttpClients.createDefault();) {
				HttpPost httpPost = new HttpPost(String.format("%s/developer/devResourceList", baseUrl));
				httpPost.addHeader("Cookie", getCookie());
				// The body asks for layer resources of the domain; trailCode is the Beta
				// experience code, or "" when none is stored.
				JSONObject dto = new JSONObject();
				dto.put("isTrial", "false");
				dto.put("doMain", domainName);
				dto.put("trailCode", getExperienceCode());
				dto.put("type", "layer");
				StringEntity requestEntity = new StringEntity(dto.toJSONString(), "utf-8");
				httpPost.setEntity(requestEntity);
				try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new RuntimeException(
								"应用市场网络请求错误, http code=" + response.getStatusLine().getStatusCode());
					} else {
						HttpEntity he = response.getEntity();
						JSONObject json = JSONObject.parseObject(EntityUtils.toString(he, "utf-8"));
						int errcode = json.getIntValue("errcode");
						if (errcode == 0) {
							// The reply carries the layer list under a key equal to the requested
							// domain name.
							return json.getJSONArray(domainName);
						} else {
							return null;
						}
					}
				}
			}

		} catch (Exception e) {
			throw new RuntimeException("查询层类型时发生错误", e);
		}
	}

	/***
	 * Beta体验令牌
	 */
	public static String getExperienceCode() {
		String experienceCode = "";

		// An empty preference and a reply without experienceCode both end up as "".
		String marketData = JavaPlugin.getDefault().getPreferenceStore().getString("g3.market");
		if (StringUtils.isNotBlank(marketData)) {
			JSONObject json = JSONObject.parseObject(marketData);
			experienceCode = json.getString("experienceCode");
		}
		if (experienceCode == null) {
			return "";
		} else {
			return experienceCode;
		}
	}

	/***
	 * 用户账号
	 * 
	 * @return
	 */
	public static String getUserAccount() {
		// The result can be "" when nothing is stored, or null when the JSON has no username.
		String marketData = JavaPlugin.getDefault().getPreferenceStore().getString("g3.market");
		String username = "";
		if (StringUtils.isNotBlank(marketData)) {
			JSONObject json = JSONObject.parseObject(marketData);
			username = json.getString("username");
		}
		return username;
	}

	/***
	 * 用户密码
	 * 
	 * @return
	 */
	public static String getPassword() {
		String marketData = JavaPlugin.getDefault().getPreferenceStore().getString("g3.market");
		String password = "";
		if (StringUtils.isNotBlank(marketData)) {
			JSONObject json = JSONObject.parseObject(marketData);
			password = json.getString("password");
		}
		return password;
	}

	/**
	 * Account the current cookie belongs to; getCookie compares it with the preferences to find
	 * out whether the account has changed.
	 */
	private static String lastAccount = null;

	/***
	 * 登陆应用市场<br/>
	 * 应用市场的cookie如果为空，则去自动登陆一下获取
	 */
	public static String getCookie() {
		// There are three paths. With no cookie, it logs in. With a cookie from another account
		// (e.g. lastAccount "a" while the preferences now say "b"), it logs in again. Otherwise it
		// only checks the cookie, which may still trigger a login.
		if (StringUtils.isNotBlank(cookie)) {
			if (lastAccount != null && !lastAccount.equals(getUserAccount())) {
				// 首选项中的账号已更换，以新账号重新登录
				loginToUpdateCookie();
			} else {
				checkCookieValidity();
			}
		} else {
			loginToUpdateCookie();
		}

		return cookie;
	}

	public static void loginToUpdateCookie() {
		String username = getUserAccount();
		String password = getPassword();

		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(baseUrl + "/account/login");
			// The 5000 ms connect timeout is set only for login; the other requests use the client
			// defaults.
			RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).build();
			httpPost.setConfig(requestConfig);

			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userAccount", username));
				params.add(new BasicNameValuePair("password", password));
				httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			} catch (UnsupportedEncodingException e2) {
				// do nothing
			}

			try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new RuntimeException(
							"应用市场网络请求错误, http code=" + response.getStatusLine().getStatusCode());
				} else {
					HttpEntity he = response.getEntity();
					JSONObject json = JSONObject.parseObject(EntityUtils.toString(he, "utf-8"));
					int errcode = json.getIntValue("errcode");
					if (errcode == 0) {
						// Only the first Set-Cookie header is kept, and its value is sent as is in
						// later Cookie headers.
						Header header = response.getFirstHeader("Set-Cookie");
						cookie = header.getValue();
						// Recording the account lets getCookie notice a later account change in
						// the preferences.
						lastAccount = username;
					} else {
						// A rejected login throws with the server's errmsg; cookie and lastAccount
						// keep their old values.
						throw new RuntimeException("账号校验错误：" + json.getString("errmsg"));
					}
				}
			}
			return;

		} catch (IOException e1) {
			// Only IOException is wrapped here; the RuntimeExceptions thrown above pass through
			// unchanged.
			throw new RuntimeException("应用市场登录校验错误", e1);
		}

	}

	public static void checkCookieValidity() {

		// Callers other than getCookie can reach this with no cookie, so it logs in instead of
		// checking.
		if (StringHelper.isBlank(cookie)) {
			loginToUpdateCookie();
			return;
		}
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(baseUrl + "/account/checkonline");
			httpPost.addHeader("Cookie", cookie);

			try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new RuntimeException(
							"cookie校验时网络请求错误, http code=" + response.getStatusLine().getStatusCode());
				} else {
					HttpEntity he = response.getEntity();
					JSONObject json = JSONObject.parseObject(IOUtils.toString(he.getContent(), "utf-8"));
					int errcode = json.getIntValue("errcode");
					// errcode 0 means the session is still online; any other code replaces the
					// cookie by logging in again.
					if (errcode == 0) {
					} else {
						loginToUpdateCookie();
					}
				}
			}
			return;
		} catch (IOException e1) {
			throw new RuntimeException("cookie校验时发生错误", e1);
		}
	}

	/***
	 * 应用插件id
	 * 
	 * @return
	 */
	public static String getAppPluginId(String appId, String pluginId) {

		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpGet httpGet = new HttpGet(
					String.format("%s/appuser/PluginlistNew?isActive=true&aboutMe=false&info=%s&", baseUrl, appId));

			httpGet.addHeader("Cookie", getCookie());
			try (CloseableHttpResponse response = httpClient.execute(httpGet);) {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new RuntimeException(
							"应用市场网络请求错误, http code=" + response.getStatusLine().getStatusCode());
				} else {
					HttpEntity he = response.getEntity();
					JSONObject json = JSONObject.parseObject(EntityUtils.toString(he, "utf-8"));
					int errcode = json.getIntValue("errcode");
					if (errcode == 0) {
						// The first entry whose AppId equals appId and whose PluginNameSpace
						// equals pluginId gives the result. No match, or a nonzero errcode, gives
						// null.
						JSONArray plugins = json.getJSONArray("content");
						for (int i = 0; i < plugins.size(); i++) {
							JSONObject plugin = plugins.getJSONObject(i);
							String solution = plugin.getString("AppId");
							if (solution.equals(appId)) {
								String sp = plugin.getString("PluginNameSpace");
								if (sp.equals(pluginId)) {
									return plugin.getString("AppPluginId");
								}
							}

						}
					}
					return null;
				}
			}

		} catch (IOException e) {
			throw new RuntimeException("查询插件列表时发生错误", e);
		}
	}

	public static String getLayerDomainId(String layerName, String namespace) {
		// layerName is sent as the domain, so the array holds that domain's layer entries, or null
		// on a nonzero errcode.
		JSONArray array = MarketUtil.loadDomainInfo( layerName );
		if (array == null) {
			return null;
		} else {
			for (int i = 0; i < array.size(); i++) {
				JSONObject o = array.getJSONObject( i );
				String n = o.getString( "namespace" );
				// Comparing from namespace side means an entry without namespace just fails to
				// match; namespace itself must not be null.
				if (namespace.equals( n )) {
					return o.getString( "domainId" );
				}
			}
			return null;
		}

	}
}
