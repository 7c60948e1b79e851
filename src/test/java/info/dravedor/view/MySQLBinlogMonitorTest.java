package info.dravedor.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import info.dravedor.util.PreferenceHelp;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

/**
 * 数据库捕获：本机MariaDB开着二进制日志（dravedor/mariadb.sh），"启动监控"与"刷新报告"之间在自己的bl_表上执行的语句，
 * 由MySQLBinlogMonitor经mysqlbinlog取出，列出动作和语句。
 * 首选项页给出的MySQL目录在这里是一个目录，其bin、data链到本机mysqlbinlog所在目录和MariaDB的数据目录。
 */
class MySQLBinlogMonitorTest {

	private static final String URL = "jdbc:mysql://127.0.0.1:3306/dravedor_demo?useUnicode=true&characterEncoding=UTF-8";

	@Test
	void listsStatementsRunBetweenStartAndRefresh() throws Exception {
		try (Connection connection = DriverManager.getConnection(URL, "dravedor", "dravedor");
				Statement statement = connection.createStatement()) {
			// Created if needed and then emptied, so the insert with id 1 cannot hit a duplicate
			// key left by an earlier run.
			statement.execute("create table if not exists bl_capture (id int primary key, name varchar(20))");
			statement.execute("delete from bl_capture");
			File home = new File("target/binlog-test/mysql").getAbsoluteFile();
			home.mkdirs();
			try (ResultSet rs = statement.executeQuery("select @@datadir")) {
				rs.next();
				// @@datadir gives the server's data directory; link replaces any entry from a
				// previous run.
				link(new File(home, "data"), new File(rs.getString(1)));
			}
			// The first PATH entry with an executable mysqlbinlog is used; if none has one, no bin
			// link is made.
			for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
				if (new File(dir, "mysqlbinlog").canExecute()) {
					link(new File(home, "bin"), new File(dir));
					break;
				}
			}
			// DatabaseCapture首选项页存入JDT UI首选项的两个值；工作台之外插件实例在这里用内存中的存储建出
			PreferenceStore preferences = new PreferenceStore();
			// The new object is not kept; only its construction matters here.
			new JavaPlugin() {
				@Override
				public IPreferenceStore getPreferenceStore() {
					return preferences;
				}
			};
			PreferenceHelp.setString(PreferenceHelp.KEY_MYSQLHOME, home.getPath());
			PreferenceHelp.setString(PreferenceHelp.KEY_DatabaseName, "dravedor_demo");

			// 起止时间按秒取，--stop-datetime不含该秒：准备语句与窗口、窗口与刷新之间各隔开一秒
			Thread.sleep(1100);
			MySQLBinlogMonitor monitor = MySQLBinlogMonitor.getInstance();
			monitor.start();
			statement.executeUpdate("insert into bl_capture values (1, 'a')");
			statement.executeUpdate("update bl_capture set name = 'b' where id = 1");
			statement.executeUpdate("delete from bl_capture where id = 1");
			Thread.sleep(1100);

			// 同库其他人的语句也在窗口内，只看本表的
			List<String> rows = new ArrayList<String>();
			DatabaseCaptureTableLabelProvider labels = new DatabaseCaptureTableLabelProvider();
			for (LogRecord record : monitor.flushLogRecord()) {
				if (record.getStatement().contains("bl_capture")) {
					// Column 0 gives the action and column 3 the statement, as the expected
					// strings show.
					rows.add(labels.getColumnText(record, 0) + ": " + labels.getColumnText(record, 3));
				}
			}
			assertEquals(List.of("INSERT: insert into bl_capture values (1, 'a')",
					"UPDATE: update bl_capture set name = 'b' where id = 1",
					"DELETE: delete from bl_capture where id = 1"), rows);
		}
	}

	private static void link(File link, File target) throws Exception {
		// createSymbolicLink fails when the path already exists, hence the delete; deleteIfExists
		// on a link removes the link, not its target.
		Files.deleteIfExists(link.toPath());
		Files.createSymbolicLink(link.toPath(), target.toPath());
	}
}
