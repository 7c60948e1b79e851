/*
 * Stores client-side log records. Behaviour, exception and network-request records go to Log with
 * their fields in the same order. Performance records go through write instead: it joins the
 * arguments into one pipe-separated line and sends it to a logger named after the record kind
 * under this package. Nothing is buffered or kept between calls, so each call produces one record.
 */
package dravedor.erp.framework.logging.platformlog;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;

import java.math.BigDecimal;
import java.util.Date;

/**
 * <p>
 * 客户端日志（ClientLoggingServiceImpl）的持久化：有对应Log_*表的记录写入日志数据库（经Log），
 * 性能记录没有日志表，写入本包名下的log4j记录器dravedor.erp.framework.logging.platformlog.Performance*，
 * 每条一行，字段按参数顺序以"|"分隔。
 * </p>
 */
public final class PlatformLog {

	private static final String SPLIT_CHAR = "|";

	/**
	 * No instances; every entry point is static.
	 */
	private PlatformLog() {
	}

	/**
	 * 客户端操作日志；记录里没有账套，取当前账套
	 */
	public static void logClientBehavior(String statId, String userId, String userName, String clientSessionId,
			Date dateTime, String operationId, String menuItemId, String formId, String formDataSourceName,
			String formDataSourceFieldName, String formItemName, String remark) {
		// Unlike the two methods below, the data area is not an argument: it is whatever
		// DataAreaHelper.getCurrentDataArea returns at call time.
		Log.logClientBehavior(statId, DataAreaHelper.getCurrentDataArea(), userId, userName, clientSessionId,
				dateTime, operationId, menuItemId, formId, formDataSourceName, formDataSourceFieldName,
				formItemName, remark);
	}

	public static void logClientException(String statId, String dataArea, String userId, String userName,
			String clientSessionId, Date dateTime, String stackInfo, String remark) {
		Log.logClientException(statId, dataArea, userId, userName, clientSessionId, dateTime, stackInfo, remark);
	}

	public static void logClientNetworkRequest(String statId, String dataArea, String userId, String userName,
			String clientSessionId, String requestId, Date startDateTime, long duration, String classType,
			String className, String methodName, String remark) {
		Log.logClientNetworkRequest(statId, dataArea, userId, userName, clientSessionId, requestId, startDateTime,
				duration, classType, className, methodName, remark);
	}

	public static void log_PerformanceTiming(String formId, String startDateTime, String clientSessionId,
			String userId, BigDecimal connectStart, BigDecimal connectEnd, BigDecimal domComplete,
			BigDecimal domInteractive, BigDecimal domContentLoadedEventStart, BigDecimal domContentLoadedEventEnd,
			BigDecimal domainLookupStart, BigDecimal domainLookupEnd, BigDecimal navigationStart,
			BigDecimal requestStart, BigDecimal responseStart, BigDecimal responseEnd,
			BigDecimal secureConnectionStart, String staticResources) {
		// Here startDateTime is the second field, after formId, while the memory and
		// XMLHttpRequest lines put it fourth. Anyone splitting these lines must use each logger's
		// own field order.
		write("PerformanceTiming", formId, startDateTime, clientSessionId, userId, connectStart, connectEnd,
				domComplete, domInteractive, domContentLoadedEventStart, domContentLoadedEventEnd, domainLookupStart,
				domainLookupEnd, navigationStart, requestStart, responseStart, responseEnd, secureConnectionStart,
				staticResources);
	}

	public static void log_PerformanceMemory(String formId, String clientSessionId, String userId,
			String startDateTime, BigDecimal jsHeapSizeLimit, BigDecimal totalJSHeapSize, BigDecimal usedJSHeapSize) {
		write("PerformanceMemory", formId, clientSessionId, userId, startDateTime, jsHeapSizeLimit, totalJSHeapSize,
				usedJSHeapSize);
	}

	public static void log_PerformanceXmlHttpRequest(String formId, String clientSessionId, String userId,
			String startDateTime, String url, String requestName, BigDecimal connectStart, BigDecimal connectEnd,
			BigDecimal domainLookupStart, BigDecimal domainLookupEnd, BigDecimal requestStart,
			BigDecimal responseStart, BigDecimal responseEnd, BigDecimal decodedBodySize,
			BigDecimal secureConnectionStart) {
		write("PerformanceXmlHttpRequest", formId, clientSessionId, userId, startDateTime, url, requestName,
				connectStart, connectEnd, domainLookupStart, domainLookupEnd, requestStart, responseStart,
				responseEnd, decodedBodySize, secureConnectionStart);
	}

	/**
	 * 写一行到记录器dravedor.erp.framework.logging.platformlog.<logName>
	 */
	private static void write(String logName, Object... values) {
		// Example: write("PerformanceMemory", "f1", "s1", "u1", "t0", 4E+3, …) yields
		// "f1|s1|u1|t0|4000|…" on the logger platformlog.PerformanceMemory.
		StringBuilder logStr = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				// The separator goes before every value except the first, so n values give n-1
				// separators and no trailing one.
				logStr.append(SPLIT_CHAR);
			}
			Object value = values[i];
			// BigDecimal is printed with toPlainString, so 1E+3 appears as 1000 rather than in
			// exponent form. A null argument is appended by StringBuilder as the text null.
			logStr.append(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value);
		}
		// The logger name is this class's package name, a dot, and logName, e.g.
		// dravedor.erp.framework.logging.platformlog.PerformanceTiming. The logger is looked up
		// again on every call.
		Logger.getLogger(PlatformLog.class.getPackage().getName() + "." + logName).info(logStr.toString());
	}
}
