package dravedor.gdt.market;

/**
 * 应用插件在应用商店的版本列表，pluginId 为 MarketUtil.getAppPluginId 查到的 AppPluginId
 */
public class PluginVersion extends MarketVersionDialog {

	public PluginVersion(String pluginId) {
		super(null, "商店版本：插件 " + pluginId, "plugin", pluginId);
	}
}
