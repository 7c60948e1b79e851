/*
 * Typed getters and setters cover the same JavaPlugin preference keys as PreferenceHelp, plus a
 * merge-database configuration stored as XML text. Unlike PreferenceHelp, the store is captured
 * once in a static field when the class loads, and colors are created on the current thread's
 * Display. Decoding or encoding failures fall back to black rather than null.
 */
package info.dravedor.util;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class PreferenceStoreUtil{
	
	private static Logger log = Logger.getLogger(PreferenceStoreUtil.class);
	
	/**
	 * The store is resolved during class initialisation, so JavaPlugin must already be running
	 * when this class is first used.
	 */
	private static IPreferenceStore preferenceStore = JavaPlugin.getDefault().getPreferenceStore();
	
	public static Color getTableNameColor() {
		String color = preferenceStore.getString(PreferenceHelp.KEY_TABLE_NAME_COLOR);
		// The null guard supplies "0,0,0", and decoderRGB also maps an empty stored value to
		// black. The caller owns and must dispose the returned Color.
		return new Color(Display.getCurrent(), decoderRGB(color==null?"0,0,0":color));
	}
	
	public static void setTableNameColor(RGB rgb) {
		preferenceStore.setValue(PreferenceHelp.KEY_TABLE_NAME_COLOR, encoderRGB(rgb));
	}
	
	public static Color getTableAliasColor() {
		String color = preferenceStore.getString(PreferenceHelp.KEY_TABLE_NAME_ALIASCOLOR);
		return new Color(Display.getCurrent(), decoderRGB(color==null?"0,0,0":color));
	}
	
	public static void setTableAliasColor(RGB rgb) {
		preferenceStore.setValue(PreferenceHelp.KEY_TABLE_NAME_ALIASCOLOR, encoderRGB(rgb));
	}
	
	public static Color getTableFieldColor() {
		String color = preferenceStore.getString(PreferenceHelp.KEY_TABLE_FIELD_COLOR);
		return new Color(Display.getCurrent(), decoderRGB(color==null?"0,0,0":color));
	}
	
	public static void setTableFieldColor(RGB rgb) {
		preferenceStore.setValue(PreferenceHelp.KEY_TABLE_FIELD_COLOR, encoderRGB(rgb));
	}
	
	public static void setTablePath(String path) {
		preferenceStore.setValue(PreferenceHelp.KEY_TABLE_PATH, path);
	}
	
	public static void setDataTypePath(String path) {
		preferenceStore.setValue(PreferenceHelp.KEY_DATATYPE_PATH, path);
	}
	
	public static boolean isDynamicCheck() {
		return preferenceStore.getBoolean(PreferenceHelp.KEY_DYNAMICCHECK);
	}
	
	public static void setDynamicCheck(boolean check) {
		preferenceStore.setValue(PreferenceHelp.KEY_DYNAMICCHECK, check);
	}
	
	public static boolean isHQLHighlighting() {
		return preferenceStore.getBoolean(PreferenceHelp.KEY_HIGHLIGHTING);
	}
	
	public static void setHQLHighlighting(boolean highlight) {
		preferenceStore.setValue(PreferenceHelp.KEY_HIGHLIGHTING, highlight);
	}
	
	/**
	 * 解码颜色
	 * @param value
	 * @return org.eclipse.swt.graphics.RGB
	 */
	private static RGB decoderRGB(String value) {
		try {
			if (value == null || "".equals(value.trim())) {
				return new RGB(0, 0, 0);
			}
			
			String[] values = value.split(",");
			// For example, "10,20,30" yields RGB(10,20,30). A malformed value is logged together
			// with its text and replaced by black, so callers always get a usable RGB.
			return new RGB(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]));
		} catch (Exception e) {
			log.error("解码颜色失败：【"+value+"】", e);
			return new RGB(0, 0, 0);
		}
	}
	
	/**
	 * 编码颜色
	 * @param rgb
	 * @return String
	 */
	private static String encoderRGB(RGB rgb) {
		try {
			// If the conversion throws, for instance on a null rgb, the stored text becomes
			// "0,0,0" rather than null.
			return String.valueOf(rgb.red) + "," + String.valueOf(rgb.green) + "," + String.valueOf(rgb.blue);
		} catch (Exception e) {
			log.error("编码颜色失败", e);
			return "0,0,0";
		}
	}
	
	
	public static void setMergeDatabaseConfig(Element config) {
		// The element is saved as its XML text under "MergeDatabase", and getMergeDatabaseConfig
		// parses that text back.
		preferenceStore.setValue("MergeDatabase", config.asXML());
	}
	
	public static Element getMergeDatabaseConfig() {
		try {
			// An unset key, blank text or text that fails to parse all produce a fresh empty
			// MergeDatabase element, so callers never receive null.
			String mergeDatabaseConfig = preferenceStore.getString("MergeDatabase");
			if (StringUtils.isBlank(mergeDatabaseConfig))
				return DocumentHelper.createElement("MergeDatabase");
			return DocumentHelper.parseText(mergeDatabaseConfig).getRootElement();
		} catch (Exception e) {
			return DocumentHelper.createElement("MergeDatabase");
		}
	}
	
	
}
