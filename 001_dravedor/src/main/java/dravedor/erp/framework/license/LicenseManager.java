/*
 * Caches licenses by id in a static concurrent map, loading each one on first request from
 * config/License.xml under the base directory. reload replaces every cached entry with a fresh
 * load.
 */
package dravedor.erp.framework.license;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按id取得License。License文件为WEB-INF/config/License.xml（与Config.xml、DataArea.xml同在配置目录），
 * 根元素dravedorLicenses下每个license[@id]为一个License；读取的License按id缓存，由LicenseReloadTask每天重新读取。
 */
public class LicenseManager {

	private static Logger log = Logger.getLogger(LicenseManager.class);

	private static final String LICENSE_FILE = "config/License.xml";

	private static Map<String, DravedorLicense> licenses = new ConcurrentHashMap<String, DravedorLicense>();

	public static DravedorLicense getLicense(String id) {
		// computeIfAbsent loads an absent id at most once, even when requests for it arrive
		// concurrently.
		return licenses.computeIfAbsent(id, LicenseManager::loadLicense);
	}

	/**
	 * 重新读取已取得的各个License。
	 */
	static void reload() {
		// Only ids that were already requested get reloaded; put replaces each entry, so a reader
		// sees either the old license or the new one.
		for (String id : licenses.keySet()) {
			licenses.put(id, loadLicense(id));
		}
	}

	private static DravedorLicense loadLicense(String id) {
		// The file path is resolved again on every load.
		File file = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), LICENSE_FILE);
		DravedorLicense license = LicenseFactory.createLicense(file.getAbsolutePath(), id);
		log.info(String.format("读取License %s，状态为%s", id, license.getLicenseStatus()));
		return license;
	}
}
