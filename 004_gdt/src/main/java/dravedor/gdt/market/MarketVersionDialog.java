/*
 * Base JFace dialog that fetches a resource's uploaded versions from the market while its dialog
 * area is built, then lists them in a four-column table. Subclasses set the title, resource type
 * and domain key through the constructor, and they may override accept to filter rows. The request
 * runs on the UI thread inside createDialogArea. Any failure becomes a single row that shows the
 * error text in the description column.
 */
package dravedor.gdt.market;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 应用商店中某个资源(底座层/应用插件/应用)已上传的各个版本：版本号、是否Beta、上传时间、说明。
 * 版本取自 developer/devResourceList，请求体与 MarketUtil.loadDomainInfo 相同，type 为 layer/plugin/app。
 */
abstract class MarketVersionDialog extends Dialog {

	private final String title;
	private final String type;
	/**
	 * Sent as the request's doMain value, and also the key under which the reply holds the version
	 * array.
	 */
	private final String domain;

	MarketVersionDialog(Shell parent, String title, String type, String domain) {
		// A null parent falls back to the active shell; PluginVersion and SolutionVersion
		// construct the dialog this way.
		super(parent != null ? parent : Display.getDefault().getActiveShell());
		this.title = title;
		this.type = type;
		this.domain = domain;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/** 是否列出该条目，默认全部 */
	protected boolean accept(JSONObject resource) {
		return true;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Table table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 680;
		data.heightHint = 360;
		table.setLayoutData(data);
		String[] titles = { "版本", "Beta", "上传时间", "说明" };
		int[] widths = { 120, 60, 160, 320 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		try {
			JSONArray resources = listVersions();
			// A null array, for example a reply without the domain key, leaves the table empty
			// with no error row.
			for (int i = 0; resources != null && i < resources.size(); i++) {
				JSONObject o = resources.getJSONObject(i);
				if (!accept(o))
					continue;
				TableItem item = new TableItem(table, SWT.NONE);
				// A missing beta flag reads as false and shows 否. A missing time or description
				// shows as the text "null" through String.valueOf.
				item.setText(new String[] { o.getString("version"), o.getBooleanValue("beta") ? "是" : "否",
						String.valueOf(o.getString("uploadTime")), String.valueOf(o.getString("description")) });
			}
		} catch (Exception e) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(3, String.valueOf(e.getMessage()));
		}
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	private JSONArray listVersions() throws Exception {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(MarketUtil.baseUrl + "/developer/devResourceList");
			httpPost.addHeader("Cookie", MarketUtil.getCookie());
			JSONObject dto = new JSONObject();
			// The body is a JSON string entity, and isTrial is fixed to the string "false".
			dto.put("isTrial", "false");
			dto.put("doMain", domain);
			dto.put("trailCode", MarketUtil.getExperienceCode());
			dto.put("type", type);
			httpPost.setEntity(new StringEntity(dto.toJSONString(), "utf-8"));
			try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new RuntimeException("应用市场网络请求错误, http code=" + response.getStatusLine().getStatusCode());
				}
				JSONObject json = JSONObject.parseObject(EntityUtils.toString(response.getEntity(), "utf-8"));
				if (json.getIntValue("errcode") != 0) {
					throw new RuntimeException(json.getString("errmsg"));
				}
				// The array sits under a key equal to the domain value, not under a fixed name;
				// for domain crm it is read from the reply's crm field.
				return json.getJSONArray(domain);
			}
		}
	}
}
