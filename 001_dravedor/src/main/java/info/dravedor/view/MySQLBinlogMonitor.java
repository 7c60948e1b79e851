/*
 * Captures database changes by running the mysqlbinlog tool over the server's binary logs between
 * two timestamps. start stores the current time and the newest binlog name in preferences.
 * flushLogRecord reads them back and builds a command that covers every binlog from that one
 * onward up to now. It then filters the tool's output in treatmentResult and hands the rewritten
 * file to MysqlBinLogParser. start must run before flushLogRecord, and the singleton reads the
 * MySQL home only once.
 */
package info.dravedor.view;

import core.util.SystemUtil;
import core.util.file.FileUtil;

import info.dravedor.util.PreferenceHelp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MySQLBinlogMonitor {
	
	/**
	 * This field is read once when the instance is built and must stay declared before index,
	 * which is built from it.
	 */
	private String mysql_home = getMySQLHome();
	
	/**
	 * For example, a home of /usr/local/mysql gives /usr/local/mysql/data/mysql-bin.index, the
	 * list of binlog file names.
	 */
	private File index = new File(mysql_home + File.separator + "data" + File.separator + "mysql-bin.index");
	
	/**
	 * A backslash separator marks Windows, which selects the .exe tool name and the "cd /d" form.
	 */
	private static final boolean WINDOWS = File.separatorChar == '\\';
	
	private static MySQLBinlogMonitor instance;
	
	private MySQLBinlogMonitor() {
		
	}
	
	/**
	 * The instance is created lazily on first use and reused afterwards.
	 */
	public static MySQLBinlogMonitor getInstance() {
		if (instance == null) {
			instance = new MySQLBinlogMonitor();
		}
		return instance;
	}
	
	public void start() {
		// The start time and binlog name go into the preference store, not into fields, and
		// flushLogRecord reads the same two keys back.
		String date = getCurrentDate();
		String indexName = getLastBinlog();
		PreferenceHelp.setString("startdatetime", date);
		PreferenceHelp.setString("startIndex", indexName);
	}
	
	public List<LogRecord> flushLogRecord() {
		// A random file name keeps each run's output separate, and the finally block deletes the
		// file after parsing.
		File temp = new File(SystemUtil.getSystemTempDirectory(), UUID.randomUUID() + ".sql");
		try {
			String stopDateTime = getCurrentDate();
			String startDateTime = PreferenceHelp.getString("startdatetime");
			// If start never stored an index, parsing its number fails and the catch returns the
			// empty list.
			String indexFiles = getIndexFiles(PreferenceHelp.getString("startIndex"));
			String command = mysql_home + File.separator + "bin" + File.separator + (WINDOWS ? "mysqlbinlog.exe " : "mysqlbinlog ") 
					+ indexFiles 
					+ "  --base64-output=decode-rows" 
					+ " -d \"" + getDatabaseName() + "\""
					+ " --start-datetime=\"" + startDateTime + "\"" 
					+ " --stop-datetime=\"" + stopDateTime + "\"" 
					+ " --result-file=\"" + temp.getAbsolutePath() + "\"";
			// The tool is <home>/bin/mysqlbinlog(.exe), e.g. home C:\mysql runs C:\mysql\bin\mysqlbinlog.exe; the
			// preceding cd into the data folder lets it find the binlog names the index lists.
			SystemUtil.executeCommandByBAT(new String[] { (WINDOWS ? "cd /d " : "cd ") + mysql_home + File.separator + "data", command });
			
			// treatmentResult rewrites temp in place, so the parser sees only the filtered blocks.
			treatmentResult(temp);
			
			return MysqlBinLogParser.parserBinLog(temp);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (temp.exists()) {
				temp.delete();
			}
		}
		// This line is reached only after an exception.
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * 获取当前时间
	 * @return
	 */
	private String getCurrentDate() {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(new Date());
	}
	
	/**
	 * 获取最后一个二进制日志的名称
	 * @return
	 */
	private String getLastBinlog() {
		String path = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(index));
			String line = null;
			// The last non-blank line wins, which is the newest binlog listed. The result is null
			// if the index is empty or cannot be read.
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (!"".equals(line)) {
					path = line;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
					br = null;
				} catch (IOException e) {
				}
			}
		}
		return path;
	}
	
	/**
	 * 获取从起始日志开始的所有日志文件名，以空格分隔
	 * @param startIndexFile
	 * @return
	 */
	private String getIndexFiles(String startIndexFile) {
		StringBuilder paths = new StringBuilder();
		// The number comes from the suffix after the last dot; for example, mysql-bin.000003 gives
		// 3. Each index entry whose suffix is 3 or more is kept.
		int start = Integer.parseInt(startIndexFile.substring(startIndexFile.lastIndexOf(".")+1));
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(index));
			String line = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (!"".equals(line)) {
					int i = Integer.parseInt(line.substring(line.lastIndexOf(".")+1));
					if (i >= start) {
						// Names are joined with spaces for the command line, and the final trim
						// drops the trailing space.
						paths.append(line + " ");
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
					br = null;
				} catch (IOException e) {
				}
			}
		}
		return paths.toString().trim();
	}
	
	/**
	 * 处理结果文件
	 * @param result
	 */
	private void treatmentResult(File result) {
		if (!result.exists())
			return ;
		// Three passes run over the text, and each pass feeds the next through a StringReader
		// built from the buffer.
		StringBuffer content = new StringBuffer();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(result));
			String line = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if ("".equals(line))			// 去空行
					continue;
				if ((line.startsWith("/*!") || line.startsWith("/*M!")) && line.endsWith("*/;"))	// 去掉MySQL（及MariaDB的/*M!）服务器配置
					continue;
				if (line.startsWith("# Warning:")) // 去掉警告
					continue;
				if (line.startsWith("SET @@session")) // 去掉MySQL服务器配置
					continue;
				if (line.startsWith("SET TIMESTAMP=")) // 去掉MySQL服务器配置
					continue;
				if (line.startsWith("DELIMITER")) // 去掉结束符设置
					continue;
				if (line.startsWith("use ")) // 去掉使用数据库
					continue;
				// Reading stops here, so nothing after the end-of-log line is kept.
				if (line.startsWith("# End of log file"))	// 结束
				{
					break;
				}
				line = line.replace("/*!*/", "");
				content.append(line + SystemUtil.getLineSeparator());
			}
			br.close();

			br = new BufferedReader(new StringReader(content.toString()));
			content.delete(0, content.length());
			while ((line = br.readLine()) != null) {
				line = line.trim();
				// A run of "# at" lines collapses to the last one, which is then joined to the
				// first different line. For example, "# at 100", "# at 250", X becomes "# at 250"
				// followed by X.
				if (line.startsWith("# at ")) {		// 合并起始位置
					String next = null;
					while (true) {
						next = br.readLine();
						if (next == null)
							break;
						next = next.trim();
						if (next.startsWith("# at ")) {
							line = next;
						} else {
							line += SystemUtil.getLineSeparator() + next;
							break;
						}
					}
				}
				content.append(line + SystemUtil.getLineSeparator());
			}

			br = new BufferedReader(new StringReader(content.toString()));
			content.delete(0, content.length());
			while ((line = br.readLine()) != null) {
				// Lines outside a "# at" block are dropped. Each block is read as a position line,
				// a header line, then either ROLLBACK or a transaction start.
				if (line.startsWith("# at ")) { 	// 语句编排
					line += SystemUtil.getLineSeparator() + br.readLine();
					String str = br.readLine();
					if (str == null || str.startsWith("ROLLBACK")) { // 去掉事务回滚
						continue;
					} else if (str.startsWith("BEGIN") || str.startsWith("START TRANSACTION")) { // 序列化事务（MariaDB写作START TRANSACTION）
						line += SystemUtil.getLineSeparator() + str;
						// The two lines after the transaction start are skipped, because the
						// statement is expected on the third line.
						br.readLine();
						br.readLine();
						str = br.readLine();
						// Only statements starting with INSERT, UPDATE or DELETE, in any case, are
						// kept. Each kept block is written as seven lines: position, header,
						// transaction start, the statement and the three lines after it.
						if (str != null && (str.toUpperCase().startsWith("INSERT") || str.toUpperCase().startsWith("UPDATE") || str.toUpperCase().startsWith("DELETE"))) {
							line += SystemUtil.getLineSeparator() + 
									str + SystemUtil.getLineSeparator() + 
									br.readLine() + SystemUtil.getLineSeparator() + 
									br.readLine() + SystemUtil.getLineSeparator() + 
									br.readLine();
							content.append(line + SystemUtil.getLineSeparator());
						}
					}
				}
			}
			// The filtered blocks overwrite the result file that MysqlBinLogParser then reads.
			FileUtil.save(result.getAbsolutePath(), content.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
					br = null;
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * 获取MySQL目录
	 * @return
	 * 		String
	 */
	private String getMySQLHome() {
		return PreferenceHelp.getString(PreferenceHelp.KEY_MYSQLHOME);
	}
	
	/**
	 * 获取数据库名称
	 * @return String
	 */
	private String getDatabaseName() {
		return PreferenceHelp.getString(PreferenceHelp.KEY_DatabaseName);
	}
	
}
