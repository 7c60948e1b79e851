/*
 * Writes text in the filtered mysqlbinlog layout to a temporary file and parses it with
 * MysqlBinLogParser.parserBinLog: two BEGIN-to-COMMIT blocks, each line group headed by a # at
 * line and a timestamp line. The expected records take the start time from the header before BEGIN
 * and the stop time from the Xid header. Times come out as yyyy-MM-dd HH:mm:ss, and the action is
 * the statement's first word in upper case, as the lower-case delete giving DELETE shows.
 */
package info.dravedor.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 解析MySQLBinlogMonitor整理后的mysqlbinlog输出
 */
class MysqlBinLogParserTest {

	@TempDir
	File dir;

	@Test
	void parsesEachTransactionIntoARecord() throws Exception {
		// The first block's hour is one digit padded with a space, so the parser has to accept
		// both hour widths.
		String filtered = String.join("\n",
				"# at 256",
				"#231217  7:37:51 server id 1  end_log_pos 327 CRC32 0x1a2b3c4d 	Query	thread_id=8	exec_time=0	error_code=0",
				"BEGIN",
				"INSERT INTO Currency (Code, Name) VALUES ('CNY', '人民币')",
				"# at 418",
				"#231217  7:37:52 server id 1  end_log_pos 449 CRC32 0x5e6f7a8b 	Xid = 12",
				"COMMIT;",
				"# at 449",
				"#231217 17:05:09 server id 1  end_log_pos 520 CRC32 0x01020304 	Query	thread_id=8	exec_time=0	error_code=0",
				"BEGIN",
				"delete from Currency where Code='CNY'",
				"# at 600",
				"#231217 17:05:09 server id 1  end_log_pos 631 CRC32 0x05060708 	Xid = 13",
				"COMMIT;",
				"");
		File file = new File(dir, "capture.sql");
		Files.write(file.toPath(), filtered.getBytes(StandardCharsets.UTF_8));

		List<LogRecord> records = MysqlBinLogParser.parserBinLog(file);

		assertEquals(2, records.size());
		assertEquals("INSERT", records.get(0).getAction());
		assertEquals("2023-12-17 07:37:51", records.get(0).getStartDateTime());
		assertEquals("2023-12-17 07:37:52", records.get(0).getStopDateTime());
		assertEquals("INSERT INTO Currency (Code, Name) VALUES ('CNY', '人民币')", records.get(0).getStatement());
		assertEquals("DELETE", records.get(1).getAction());
		assertEquals("2023-12-17 17:05:09", records.get(1).getStartDateTime());
		// The second statement is checked through column 3 of the label provider, the text the
		// capture view shows.
		assertEquals("delete from Currency where Code='CNY'", new DatabaseCaptureTableLabelProvider().getColumnText(records.get(1), 3));
	}
}
