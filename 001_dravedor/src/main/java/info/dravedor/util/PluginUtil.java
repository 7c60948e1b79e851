/*
 * Resolves a base directory as the parent of the Eclipse installation folder.
 */
package info.dravedor.util;

import java.io.File;

import org.eclipse.core.runtime.Platform;

public final class PluginUtil {
	
	public static boolean isDebug() {
		return false;
	}
	
	public static File getBasePath() {
		if (isDebug()) {
			return new File("D:\\Dev\\PJ\\Test2");
		}
		// The install location is a URL, and its file part becomes a File; for example,
		// /opt/eclipse yields /opt.
		File eclipseHomeDir = new File(Platform.getInstallLocation().getURL().getFile());
		return eclipseHomeDir.getParentFile();
	}

}
