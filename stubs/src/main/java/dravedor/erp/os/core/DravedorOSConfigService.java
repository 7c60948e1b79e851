/*
 * Stand-in: this is a stand-in for the configuration service of the DravedorOS host, another program
 * of the maker that is not part of this project and is not rebuilt here. It has only the member that
 * LicenseFactory calls, and it holds no DravedorOS configuration: every key answers null, so a
 * Domain server gets no licence status and no licence bytes from it, and its DravedorOS licence is
 * refused (LicenseNotFound).
 */
package dravedor.erp.os.core;

/**
 * DravedorOS服务器的配置服务（替身：不保存任何配置）。
 */
public class DravedorOSConfigService {

	/**
	 * 取得配置项的值；替身中没有任何配置项，总是返回null。
	 */
	public String getConfig(String key) {
		return null;
	}
}
