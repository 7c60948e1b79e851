/*
 * Static helpers for platform details: the JVM temp directory, the line separator, and running a
 * list of commands as one temporary script. The script helper writes the commands to a file, runs
 * it with cmd on Windows or sh elsewhere, drains the output, waits, and then deletes the file
 * whatever happened.
 */
package core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * 系统相关工具：临时目录、换行符、以批处理文件执行命令
 */
public final class SystemUtil {

	private SystemUtil() {
	}

	/**
	 * 系统临时目录（java.io.tmpdir）
	 */
	public static File getSystemTempDirectory() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * 系统换行符
	 */
	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	/**
	 * 将命令逐行写入临时批处理文件（Windows为.bat，其他系统为.sh）并执行，等待执行结束。
	 * 命令在同一个shell中依次执行，所以前面的cd对后面的命令有效。
	 */
	public static void executeCommandByBAT(String[] commands) throws IOException, InterruptedException {
		// The OS is decided by the os.name prefix alone, so any name not starting with "windows"
		// takes the sh path.
		boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
		// A random UUID file name keeps concurrent calls from sharing one script file.
		File bat = new File(getSystemTempDirectory(), UUID.randomUUID() + (windows ? ".bat" : ".sh"));
		try {
			PrintWriter writer = new PrintWriter(bat, Charset.defaultCharset().name());
			try {
				if (windows) {
					// @echo off keeps cmd from echoing each command line into the output that is
					// drained below.
					writer.print("@echo off" + getLineSeparator());
				}
				for (String command : commands) {
					writer.print(command + getLineSeparator());
				}
			} finally {
				writer.close();
			}
			ProcessBuilder builder = windows ? new ProcessBuilder("cmd", "/c", bat.getAbsolutePath())
					: new ProcessBuilder("sh", bat.getAbsolutePath());
			// stderr is merged into stdout so one read loop empties both streams and the child
			// cannot stall on a full error pipe.
			builder.redirectErrorStream(true);
			Process process = builder.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				// 读完输出，避免缓冲区满导致进程阻塞
				while (reader.readLine() != null) {
				}
			} finally {
				reader.close();
			}
			// The exit code is not inspected, so a failing command raises nothing here.
			process.waitFor();
		} finally {
			// Runs even when writing, starting or waiting throws, so the script file is removed in
			// each of those cases.
			bat.delete();
		}
	}
}
