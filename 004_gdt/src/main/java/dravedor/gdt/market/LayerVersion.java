/*
 * Market version list for a layer: it queries by layer name and, through accept, keeps only
 * entries whose domainId equals the given one.
 */
package dravedor.gdt.market;

import org.eclipse.swt.widgets.Shell;

import com.alibaba.fastjson.JSONObject;

/**
 * 底座层在应用商店的版本列表(只列该 domainId 下的)
 */
public class LayerVersion extends MarketVersionDialog {

	private final String domainId;

	public LayerVersion(Shell parent, String layerLabel, String domainId, String layerName) {
		super(parent, "商店版本：" + layerLabel, "layer", layerName);
		this.domainId = domainId;
	}

	@Override
	protected boolean accept(JSONObject resource) {
		return domainId.equals(resource.getString("domainId"));
	}
}
