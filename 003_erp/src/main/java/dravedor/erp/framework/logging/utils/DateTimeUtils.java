/*
 * Formats dates for log output on a 24-hour clock, using the JVM's default time zone and locale.
 */
package dravedor.erp.framework.logging.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志中的日期时间格式
 */
public final class DateTimeUtils {

	private DateTimeUtils() {
	}

	/**
	 * 格式化到毫秒，如2024-01-02 13:04:05.006
	 */
	public static String formatToMillisecond(Date date) {
		// SimpleDateFormat不是线程安全的，每次新建
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
	}
}
