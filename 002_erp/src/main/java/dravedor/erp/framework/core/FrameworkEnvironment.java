/*
 * Serves framework settings as static getters. Most read the "general-configuration" section of
 * DravedorEnvironment's configuration, and the session type reads "session-configuration". Each
 * getter falls back to a default when the value is missing or blank, except
 * getObjectsSolutionName. The directory, debug, HTTP-session and session-type getters are
 * synchronized. The length, wildcard, anonymous-user and solution-name getters are not, so two
 * threads may both read the configuration on first use.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.SessionManagerType;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Each setting is read from DravedorEnvironment on first use and then cached for the life of the
 * class, so later configuration changes are not seen.
 */
public class FrameworkEnvironment {
  /**
   * Used only by getSessionType, to warn about an unparseable value.
   */
  private static Logger log = Logger.getLogger(FrameworkEnvironment.class);

  private static File _ResourceDir = null;

  private static File _TmpDir = null;

  private static File _DravedorDir = null;

  private static File _BaseDir = null;

  private static Boolean _IsDebug = null;

  private static Boolean _UseHttpSession = null;

  private static Boolean _UseStatelessSession = null;

  private static SessionManagerType sessionType = null;

  /**
   * Null means not yet read. The boxed type keeps "unread" apart from any real length.
   */
  private static Integer jsoncompressLength = null;

  private static String queryWildcardCharacter;

  private static String webAnonymousUserId;

  private static String objectsSolutionName;

  /**
   * 返回json压缩的长度, 未配置时默认为100K
   */
  public static int getJsoncompressLength() {
    if (jsoncompressLength == null) {
      String p = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("general-configuration")
          .getProperty("dravedor.framework.web.jsoncompress_length");
      // A missing property gives 100 * 1024 = 102400. A non-numeric value makes Integer.valueOf
      // throw before anything is cached, so the next call reads the configuration again.
      if (p == null) {
        jsoncompressLength = 100 * 1024; // 100k
      } else {
        jsoncompressLength = Integer.valueOf(p);
      }
    }
    return jsoncompressLength;
  }

  public static String getQueryWildcardCharacter() {
    // A value is trimmed, so " % " becomes "%". A blank or missing value gives "*".
    if (queryWildcardCharacter == null) {
      String value = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
          .getSection("general-configuration").getProperty("dravedor.framework.query.wildcard_character");
      if (StringUtils.isNotBlank(value)) {
        queryWildcardCharacter = value.trim();
      } else {
        queryWildcardCharacter = "*";
      }
    }
    return queryWildcardCharacter;

  }

  /**
   * 匿名访问（AuthorizePolicy.Anonymous）时使用的用户，未配置时为"anonymous"
   */
  public static String getWebAnonymousUserId() {
    if (webAnonymousUserId == null) {
      String value = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
          .getSection("general-configuration").getProperty("dravedor.framework.web.anonymous_user_id");
      if (StringUtils.isNotBlank(value)) {
        webAnonymousUserId = value.trim();
      } else {
        webAnonymousUserId = "anonymous";
      }
    }
    return webAnonymousUserId;
  }

  /**
   * 拥有非解决方案对象（各层自己的GOT实体）的解决方案名称；其主菜单包含这些对象的菜单。未配置时为null
   */
  public static String getObjectsSolutionName() {
    // With no default, an unset name leaves the field null, so every call reads the configuration
    // again and returns null.
    if (objectsSolutionName == null) {
      String value = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
          .getSection("general-configuration").getProperty("dravedor.framework.core.objects_solution_name");
      if (StringUtils.isNotBlank(value)) {
        objectsSolutionName = value.trim();
      }
    }
    return objectsSolutionName;
  }

  public synchronized static File getResourceDir() {
    if (_ResourceDir == null) {
      _ResourceDir = ObjectContainer.getInstance(DravedorEnvironment.class).getResourceDir();
    }
    return _ResourceDir;
  }

  /**
   * 返回框架的临时目录
   */
  public synchronized static File getTmpDir() {
    if (_TmpDir == null) {
      _TmpDir = ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir();
    }
    return _TmpDir;
  }

  /**
   * 获取框架自己使用的路径
   */
  public synchronized static File getDravedorDir() {
    if (_DravedorDir == null) {
      _DravedorDir = ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir();
    }
    return _DravedorDir;
  }

  public synchronized static File getBaseDir() {
    if (_BaseDir == null) {
      _BaseDir = ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir();
    }
    return _BaseDir;
  }

  public synchronized static boolean isDebug() {
    if (_IsDebug == null) {
      // Only "true", ignoring case, gives true; a missing property gives false.
      _IsDebug = Boolean.valueOf(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
          .getSection("general-configuration").getProperty("dravedor.framework.core.debug"));
    }
    return _IsDebug;
  }

  public synchronized static boolean useHttpSession() {
    if (_UseHttpSession == null) {
      _UseHttpSession = Boolean.valueOf(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
          .getSection("general-configuration").getProperty("dravedor.framework.security.httpsession"));
    }
    return _UseHttpSession;
  }

  public synchronized static SessionManagerType getSessionType() {
    if (sessionType == null) {
      ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
          .getSection("session-configuration");
      // A configuration without a session section uses Local.
      if (section == null) {
        sessionType = SessionManagerType.Local;
        return sessionType;
      }
      String value = section.getProperty("dravedor.framework.security.session.type");
      if (value != null) {
        try {
          // valueOf needs the exact, case-sensitive name of an enum constant; anything else logs a
          // warning and falls back to Local.
          sessionType = SessionManagerType.valueOf(value);
        } catch (Exception e) {
          log.warn(String.format("%s无效的属性值%s", "dravedor.framework.security.sessiontype", value), e);
          sessionType = SessionManagerType.Local;
        }
      } else {
        sessionType = SessionManagerType.Local;
      }
    }
    return sessionType;
  }

}
