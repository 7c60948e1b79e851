package dravedor.erp.framework.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 日志数据库：dravedor/下WEB-INF/config的副本（target/下）上，服务器启动和服务调用的日志记录经MyBatis写入
 * Config.xml的logging-configuration所指的库dravedor_log（bash dravedor/mariadb.sh建库建表），再经JDBC读回。
 */
class LogTest {

	private File dravedorDir = new File("target/log-test");

	@BeforeEach
	void registerEnvironment() throws Exception {
		FileUtils.deleteDirectory(dravedorDir);
		FileUtils.copyDirectory(new File("dravedor/Project/Server/DravedorERP/WEB-INF/config"),
				new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/config"));
		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactoryImpl());
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir));
	}

	@Test
	void serverStartAndServiceDispatcherRowsReachTheLoggingDatabase() throws Exception {
		// Fails early if the copied config does not enable logging.
		assertTrue(Log.isLogEnable());
		String statId = UUID.randomUUID().toString();
		// A fixed instant, so the stored StartedTime can be compared to the millisecond.
		Date started = new Date(1700000000000L);
		Log.logServerStart(statId, "1.0.0", true, false, started, "127.0.0.1", "localhost", "Linux/6", "");
		// The UserName column is expected to receive 管理员 rather than admin; String.trim supplies
		// the java.lang.String and trim values checked below, and 42 is stored as Duration.
		Log.logServiceDispatcher(statId, "demo", "admin", "管理员", "session-1", "request-1", started, 42L,
				String.class.getMethod("trim"), "text", null);

		// Reads back over its own connection, separate from the path Log writes through.
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/dravedor_log", "dravedor", "dravedor")) {
			PreparedStatement ps = connection.prepareStatement(
					"SELECT Version, Debug, WebDynamic, StartedTime, HostName FROM Log_ServerStart WHERE StatId = ?");
			ps.setString(1, statId);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("1.0.0", rs.getString("Version"));
			assertTrue(rs.getBoolean("Debug"));
			assertEquals(false, rs.getBoolean("WebDynamic"));
			// Compared as epoch milliseconds; 1700000000000 has a millisecond part of zero, so a
			// column that drops milliseconds would still match.
			assertEquals(started.getTime(), rs.getTimestamp("StartedTime").getTime());
			assertEquals("localhost", rs.getString("HostName"));

			ps = connection.prepareStatement("SELECT DataArea, UserName, RequestId, Duration, ClassName, MethodName"
					+ " FROM Log_ServiceDispatcher WHERE StatId = ?");
			ps.setString(1, statId);
			rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("demo", rs.getString("DataArea"));
			assertEquals("管理员", rs.getString("UserName"));
			assertEquals("request-1", rs.getString("RequestId"));
			assertEquals(42L, rs.getLong("Duration"));
			assertEquals("java.lang.String", rs.getString("ClassName"));
			assertEquals("trim", rs.getString("MethodName"));
		}
	}
}
