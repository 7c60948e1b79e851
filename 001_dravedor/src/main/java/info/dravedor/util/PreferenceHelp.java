/*
 * Static wrappers read and write plugin settings in JavaPlugin's preference store under the key
 * constants declared here. Colors are stored as "r,g,b" text and converted through decoderRGB and
 * encoderRGB. Each call fetches the store again, so this class keeps no state of its own.
 */
package info.dravedor.util;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * 通过JavaPlugin的首选项存储读写插件配置
 */
public class PreferenceHelp{
	
	/**
	 * PreferenceStoreUtil and MySQLBinlogMonitor read and write these same keys in the same
	 * JavaPlugin store.
	 */
	public static final String KEY_TABLE_NAME_COLOR = "tableNameColor";
	public static final String KEY_TABLE_NAME_ALIASCOLOR = "tableAliasColor";
	public static final String KEY_TABLE_FIELD_COLOR = "tableFieldColor";
	public static final String KEY_TABLE_PATH = "tables";
	public static final String KEY_DATATYPE_PATH = "datatypes";
	public static final String KEY_SAVECHECK = "saveCheck";
	public static final String KEY_DYNAMICCHECK = "dynamic";
	public static final String KEY_HIGHLIGHTING = "highlighting";
	
	public static final String KEY_MYSQLHOME = "mySQLHome";
	public static final String KEY_FILE_MONITOR_PATH = "fileMonitorPath";
	public static final String KEY_DatabaseName = "databaseName";
	
	public static Color getColor(String key) {
		String color = getJavaPluginPreferenceStore().getString(key);
		// The Color is created with a null device, and as an SWT resource it must be disposed by
		// whoever receives it.
		return new Color(null, decoderRGB(color));
	}
	
	public static void setColor(String key, RGB rgb) {
		getJavaPluginPreferenceStore().setValue(key, encoderRGB(rgb));
	}
	
	public static String getString(String key) {
		return getJavaPluginPreferenceStore().getString(key);
	}
	
	public static String getString(String key, String defaultValue) {
		String value = getJavaPluginPreferenceStore().getString(key);
		// Both null and empty fall back to defaultValue, since the store returns an empty string
		// for a key that was never set.
		return value == null || value.length() == 0?defaultValue:value;
	}
	
	public static void setString(String key, String value) {
		getJavaPluginPreferenceStore().setValue(key, value);
	}
	
	public static boolean getBoolean(String key) {
		return getJavaPluginPreferenceStore().getBoolean(key);
	}
	
	public static void setBoolean(String key, boolean value) {
		getJavaPluginPreferenceStore().setValue(key, value);
	}
	
	/**
	 * 解码颜色
	 * @param value
	 * @return org.eclipse.swt.graphics.RGB
	 */
	private static RGB decoderRGB(String value) {
		try {
			// A missing or blank value decodes to black.
			if (value == null || "".equals(value.trim())) {
				return new RGB(0, 0, 0);
			}
			
			// Expects "r,g,b"; for example, "255,0,128" gives RGB(255,0,128). Fewer than three
			// parts or a non-number lands in the catch, which logs and returns null.
			String[] values = value.split(",");
			return new RGB(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]));
		} catch (Exception e) {
			JavaPlugin.log(e);
			return null;
		}
	}
	
	/**
	 * 编码颜色
	 * @param rgb
	 * @return String
	 */
	private static String encoderRGB(RGB rgb) {
		try {
			// This is the inverse of decoderRGB: RGB(255,0,128) becomes "255,0,128".
			return String.valueOf(rgb.red) + "," + String.valueOf(rgb.green) + "," + String.valueOf(rgb.blue);
		} catch (Exception e) {
			JavaPlugin.log(e);
			return null;
		}
	}
	
	private static IPreferenceStore getJavaPluginPreferenceStore() {
		return JavaPlugin.getDefault().getPreferenceStore();
	}
	
	
}
