/*
 * Supplies fixed plugin settings: a debug switch, the base directory used for temporary and plugin
 * files, a version read from a plugin jar's manifest, and the names of preference-store keys. The
 * base directory is the parent of the Eclipse install location, or a fixed path when debugging,
 * and the jar path is resolved against it.
 */
package dravedor.gdt;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.Platform;

public final class ProjectConstants {
	
	/**
	 * 是否为调试模式
	 */
	public static boolean isDebug() {
		// Every caller that branches on this, such as getBasePath and DebugAction, takes its
		// non-debug path while this returns false.
		return false;
	}
	
	/**
	 * 获取项目所在基础路径
	 */
	public static File getBasePath() {
		if(isDebug()) {
			return new File("D:\\Gongqi\\PJ\\Test");
		}
		// The install location URL is turned into a file path, and its parent becomes the base;
		// for example, an install at X/Eclipse gives X as the base.
		File eclipseHomeDir = new File(Platform.getInstallLocation().getURL().getFile());
		return eclipseHomeDir.getParentFile();
	}
	
	
	
	/**
	 * 获取插件版本
	 */
	public static String getPluginVersion() {
	    // The jar is located relative to the base path with backslash separators, so the base must
	    // contain an Eclipse\plugins folder for a version to be found.
	    File jar = new File(getBasePath(), 
	                        "Eclipse\\plugins\\org.eclipse.jdt.ui_3.21.100.v20200602-0959.jar");
	    return getVersionInPluginJar(jar, "Dravedor-JDT-Version");
	}
	
	/**
	 * 从插件的jar包中获取版本
	 */
	private static String getVersionInPluginJar(File jar,String versionKey) {
	    try {
	    	// A missing jar gives an empty string, while a jar that cannot be read or has no
	    	// matching attribute gives "未知".
	    	if(jar == null || !jar.exists()) {
	    		return "";
	    	}
	    	try (ZipFile zipFile = new ZipFile(jar)) {
	    	    ZipEntry manifestEntry = zipFile.getEntry("META-INF/MANIFEST.MF");
	    	    if (manifestEntry == null) {
	    	        return "未知";
	    	    }
	    	    try (InputStream inputStream = zipFile.getInputStream(manifestEntry);
	    	         BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
	    	        String line;
	    	        while ((line = reader.readLine()) != null) {
	    	            // Only the first line starting with the key and a colon counts; for a line
	    	            // "Dravedor-JDT-Version: 1.2", cutting after key length plus one and
	    	            // trimming yields "1.2".
	    	            if (line.startsWith(versionKey + ":")) {
	    	                return line.substring(versionKey.length() + 1).trim();
	    	            }
	    	        }
	    	    }
	    	}
	    } catch (Exception e) { 
	        // Any failure while opening the zip or reading the manifest falls back to "未知" instead
	        // of propagating.
	        return "未知"; 
	    }
        return "未知";
	}
	
	/**
	 * 偏好设置中是否开启调试模式
	 */
	public static final String PREFERENCE_STORE_KEY_DEBUGUSER_ENABLE = "DebugUserEnable";
	
	/**
	 * 偏好设置中开发人员ID的键
	 */
	public static final String PREFERENCE_STORE_KEY_DEBUGUSERID = "DebugUserId";
	
	private static final String PLUGIN_VERSION = "3.19.0";
	
}
