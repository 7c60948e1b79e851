/*
 * A thin wrapper over a log4j logger. Each level method turns the message into a string, with null
 * becoming empty, and forwards it together with any throwable. Loggers obtained by class get a
 * shortened category name.
 */
package dravedor.erp.framework.logging;

/**
 * <p>
 * 日志记录器。本接口封装了log4j日志记录器。
 * </p>
 * 
 */
public final class Logger {

	private org.apache.log4j.Logger delegate;
	private final String messageFormat = "%s,%s";

	/**
	 * Instances come only from the two getLogger factories, and each call creates a new wrapper.
	 */
	private Logger(org.apache.log4j.Logger delegate) {
		this.delegate = delegate;
	}

	public static Logger getLogger(Class<?> clazz) {
		String name = clazz.getName();
		// Shortens the name, so "dravedor.erp.a.B" becomes "dravedor.a.B". The 13 is the length of
		// "dravedor.erp.".
		if (name.startsWith("dravedor.erp.")) {
			name = "dravedor." + name.substring(13);
		}
		return new Logger(org.apache.log4j.Logger.getLogger(name));
	}

	/**
	 * The name is used as given, without the shortening that is applied to class names.
	 */
	public static Logger getLogger(String name) {
		return new Logger(org.apache.log4j.Logger.getLogger(name));
	}

	public void debug(Object message) {
		delegate.debug(formatMessage(message));
	}

	public void debug(Object message, Throwable t) {
		delegate.debug(formatMessage(message), t);
	}

	public void info(Object message) {
		delegate.info(formatMessage(message));
	}

	public void info(Object message, Throwable t) {
		delegate.info(formatMessage(message), t);
	}

	public void warn(Object message) {
		delegate.warn(formatMessage(message));
	}

	public void warn(Object message, Throwable t) {
		delegate.warn(formatMessage(message), t);
	}

	public void error(Object message) {
		delegate.error(formatMessage(message));
	}

	public void error(Object message, Throwable t) {
		delegate.error(formatMessage(message), t);
	}

	public void fatal(Object message) {
		delegate.fatal(formatMessage(message));
	}

	public void fatal(Object message, Throwable t) {
		delegate.fatal(formatMessage(message), t);
	}

	/**
	 * Every level method uses this: non-null messages go through toString, and null yields an
	 * empty message.
	 */
	private String formatMessage(Object message) {
		if (message == null)
			return "";
		return message.toString();
	}

}
