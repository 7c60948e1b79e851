/*
 * Static holder for plugin information; the private constructor prevents instances, and
 * getServerVersion reads the framework version.
 */
package dravedor.gdt.actions;

import dravedor.erp.framework.core.FrameworkVersion;

/**
 * 插件信息
 */
public final class JDTPluginInfo {

	private JDTPluginInfo() {
	}

	/**
	 * 插件所对应的服务端（框架）版本，打包时作为默认的框架依赖
	 */
	public static String getServerVersion() {
		return FrameworkVersion.getInstance().getVersion();
	}
}
