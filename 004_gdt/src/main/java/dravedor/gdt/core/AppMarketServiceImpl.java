/*
 * Uploads packaged layer, plugin and app files to the market. Each public method builds a
 * multipart form through newBuilder, adds any fields of its own type and passes the form to
 * upload. upload posts the form with the login cookie. It turns a non-200 status, a nonzero
 * errcode or an I/O failure into a RuntimeException. No state is kept between calls, and each
 * upload opens and closes its own HTTP client.
 */
package dravedor.gdt.core;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.market.MarketUtil;

/**
 * 应用商店上传：底座层(.lyr/.lyrs)、应用插件(.plugin)、应用(.gpk)，以 multipart 表单 POST 到 MarketUtil.baseUrl，
 * 登录 cookie 取自 MarketUtil.getCookie()。
 */
public class AppMarketServiceImpl {

	/**
	 * 上传底座层
	 * @param layerName 层名
	 * @param packFile 打包出的 .lyr 或 .lyrs
	 * @param description 版本说明
	 * @param beta 是否 Beta 版本
	 */
	public void uploadPedestal(String layerName, File packFile, String description, Boolean beta) {
		// A pedestal upload is never a trial, so isTrial is fixed to false; layerName is its only
		// extra field.
		MultipartEntityBuilder builder = newBuilder(packFile, description, false, beta);
		builder.addTextBody("layerName", layerName, ContentType.create("text/plain", StandardCharsets.UTF_8));
		upload("/developer/uploadPedestal", builder, "上传底座层");
	}

	/**
	 * 上传应用插件
	 */
	public void uploadSolutionPlugin(File packFile, String description, boolean isTrial, Boolean beta) {
		upload("/developer/uploadPlugin", newBuilder(packFile, description, isTrial, beta), "上传应用插件");
	}

	/**
	 * 上传应用
	 */
	public void uploadSolution(File packFile, String description, boolean isTrial, Boolean beta) {
		upload("/developer/uploadApp", newBuilder(packFile, description, isTrial, beta), "上传应用");
	}

	private MultipartEntityBuilder newBuilder(File packFile, String description, boolean isTrial, Boolean beta) {
		ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// RFC6532 mode with UTF-8 lets non-ASCII file names and text, such as Chinese
		// descriptions, go into part headers unescaped.
		builder.setMode(HttpMultipartMode.RFC6532);
		builder.setCharset(StandardCharsets.UTF_8);
		builder.addBinaryBody("file", packFile, ContentType.APPLICATION_OCTET_STREAM, packFile.getName());
		// A null description is sent as an empty field. Both null and Boolean.FALSE for beta send
		// isBeta=false.
		builder.addTextBody("description", description == null ? "" : description, text);
		builder.addTextBody("isTrial", String.valueOf(isTrial), text);
		builder.addTextBody("isBeta", String.valueOf(beta != null && beta.booleanValue()), text);
		builder.addTextBody("trailCode", MarketUtil.getExperienceCode(), text);
		return builder;
	}

	private void upload(String path, MultipartEntityBuilder builder, String action) {
		// try-with-resources closes the response and the client even when a RuntimeException is
		// thrown below.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(MarketUtil.baseUrl + path);
			httpPost.addHeader("Cookie", MarketUtil.getCookie());
			httpPost.setEntity(builder.build());
			try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new RuntimeException(
							"应用市场网络请求错误, http code=" + response.getStatusLine().getStatusCode());
				}
				HttpEntity he = response.getEntity();
				JSONObject json = JSONObject.parseObject(EntityUtils.toString(he, "utf-8"));
				// A reply with no errcode reads as 0 through getIntValue and counts as success.
				if (json.getIntValue("errcode") != 0) {
					throw new RuntimeException(action + "失败：" + json.getString("errmsg"));
				}
			}
		} catch (java.io.IOException e) {
			// Only IOExceptions are wrapped here; the RuntimeExceptions thrown above pass through
			// with their own messages.
			throw new RuntimeException(action + "时发生错误", e);
		}
	}
}
