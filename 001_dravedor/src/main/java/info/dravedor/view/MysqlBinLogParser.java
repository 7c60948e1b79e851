/*
 * Reads a UTF-8 text file and turns each seven-line block that starts with a "# at " line into a
 * LogRecord, returning the records in file order. The block's second and sixth lines give the
 * start and stop times through getDateTime, and its fourth line gives the statement and action.
 * The other lines are read and dropped without being checked.
 */
package info.dravedor.view;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 解析经MySQLBinlogMonitor整理后的mysqlbinlog输出。每条记录为7行：
 * <pre>
 * # at 起始位置
 * #yyMMdd HH:mm:ss server id ...   （事务开始时间）
 * BEGIN
 * INSERT/UPDATE/DELETE语句
 * # at 结束位置
 * #yyMMdd HH:mm:ss server id ...   （事务结束时间）
 * COMMIT
 * </pre>
 */
public class MysqlBinLogParser {

	public static List<LogRecord> parserBinLog(File file) throws IOException {
		List<LogRecord> records = new ArrayList<LogRecord>();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line = null;
			while ((line = br.readLine()) != null) {
				// Lines outside a block are skipped until the next position marker.
				if (!line.startsWith("# at ")) {
					continue;
				}
				// The six lines after the marker are taken by position, so the block must keep the
				// fixed shape shown above for each field to come from its own line.
				String startHeader = br.readLine();
				br.readLine();	// BEGIN
				String statement = br.readLine();
				br.readLine();	// # at
				String stopHeader = br.readLine();
				br.readLine();	// COMMIT
				// readLine returns null at end of file. A block cut off before its statement ends
				// parsing with no record, while one cut off later still gives a record with an
				// empty stop time.
				if (statement == null) {
					break;
				}
				statement = statement.trim();
				LogRecord record = new LogRecord();
				// The action is the text before the first space, upper-cased, so "insert into t
				// ..." gives "INSERT"; a statement with no space is used whole.
				int space = statement.indexOf(' ');
				record.setAction((space > 0 ? statement.substring(0, space) : statement).toUpperCase());
				record.setStartDateTime(getDateTime(startHeader));
				record.setStopDateTime(getDateTime(stopHeader));
				record.setStatement(statement);
				records.add(record);
			}
		} finally {
			// Closing in finally releases the file even when a read throws.
			br.close();
		}
		return records;
	}

	/**
	 * 取事件头中的时间，例如"#231217  7:37:51 server id 1 ..."得到"2023-12-17 07:37:51"
	 */
	private static String getDateTime(String header) {
		if (header == null || !header.startsWith("#")) {
			return "";
		}
		// Splitting on runs of whitespace lets a double space before a one-digit hour still give
		// exactly the date token and the time token.
		String[] parts = header.substring(1).trim().split("\\s+");
		if (parts.length < 2) {
			return "";
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new SimpleDateFormat("yyMMdd H:mm:ss").parse(parts[0] + " " + parts[1]));
		} catch (ParseException e) {
			// Tokens that don't fit the pattern are shown as found rather than dropping the
			// record.
			return parts[0] + " " + parts[1];
		}
	}
}
