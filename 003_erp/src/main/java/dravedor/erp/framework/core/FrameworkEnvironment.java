/*
 * Lazily reads directories and configuration flags from the DravedorEnvironment held in
 * ObjectContainer and keeps each one in its own static field. That object must be registered
 * before any getter is called, as FrameworkManager.registerObjects does. Every getter follows the
 * same check-null, fetch, store pattern, so a directory fetch that returns null is simply retried
 * on the next call.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.SessionManagerType;

import java.io.File;

/**
 * Reads settings from DravedorEnvironment on first call and caches them. Nothing resets the cache,
 * so a changed setting is seen only after a restart.
 */
public class FrameworkEnvironment {

	private static Logger log = Logger.getLogger(FrameworkEnvironment.class);

	private static File _ResourceDir = null;
	private static File _TmpDir = null;
	private static File _DravedorDir = null;
	private static File _BaseDir = null;
	private static Boolean _IsDebug = null;
	private static Boolean _UseHttpSession = null;
	private static Boolean _UseStatelessSession = null;
	private static SessionManagerType sessionType = null;
	
	private static Integer jsoncompressLength = null;

	/**
	 * 获取json压缩字符串长度的判断参数
	 */
	public static int getJsoncompressLength() {
		// Unlike the other getters this one is not synchronized. Without the property the limit is
		// 100 * 1024 = 102,400. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException and leaves the field null, so each later call throws again.
		if (jsoncompressLength == null) {
			String p = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.web.jsoncompress_length");
			if (p == null) {
				jsoncompressLength = 100 * 1024;
			} else {
				jsoncompressLength = Integer.valueOf(p);
			}
		}
		return jsoncompressLength;
	}

	public static synchronized File getResourceDir() {
		if (_ResourceDir == null) {
			_ResourceDir = ObjectContainer.getInstance(DravedorEnvironment.class).getResourceDir();
		}
		return _ResourceDir;
	}

	public static synchronized File getTmpDir() {
		if (_TmpDir == null) {
			_TmpDir = ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir();
		}
		return _TmpDir;
	}

	public static synchronized File getDravedorDir() {
		if (_DravedorDir == null) {
			_DravedorDir = ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir();
		}
		return _DravedorDir;
	}

	public static synchronized File getBaseDir() {
		if (_BaseDir == null) {
			_BaseDir = ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir();
		}
		return _BaseDir;
	}

	public static synchronized boolean isDebug() {
		if (_IsDebug == null) {
			// Boolean.valueOf gives true only for "true" in any letter case; an absent or any
			// other value gives false.
			_IsDebug = Boolean.valueOf(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.core.debug"));
		}
		return _IsDebug;
	}

	public static synchronized boolean useHttpSession() {
		if (_UseHttpSession == null) {
			// Same parsing as isDebug, so a missing property means false.
			_UseHttpSession = Boolean.valueOf(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.security.httpsession"));
		}
		return _UseHttpSession;
	}

	/**
	 * 返回用户Session管理方式。
	 */
	public static synchronized SessionManagerType getSessionType() {
		if (sessionType == null) {
			ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class)
					.getConfiguration().getSection("session-configuration");
			// A missing session-configuration section returns Local at once, without looking for
			// the property.
			if (section == null) {
				// 默认的SessionType为Local
				sessionType = SessionManagerType.Local;
				return sessionType;
			}

			String value = section.getProperty("dravedor.framework.security.session.type");
			if (value != null) {
				try {
					// valueOf matches the exact, case-sensitive enum constant name; any mismatch
					// is logged and falls back to Local.
					sessionType = SessionManagerType.valueOf(value);
				} catch (Exception e) {
					log.warn(String.format("%s无效的属性值%s", "dravedor.framework.security.sessiontype", value), e);
					sessionType = SessionManagerType.Local;
				}
			} else {
				// 默认情况下，本地缓存
				sessionType = SessionManagerType.Local;
			}
		}
		return sessionType;
	}
}
