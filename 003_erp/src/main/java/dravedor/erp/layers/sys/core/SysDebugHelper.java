/*
 * Writes framework trace events to the debug log, but only while FrameworkEnvironment.isDebug() is
 * true: client calls and their results, record inserts, updates and deletes, HQL with its
 * parameters, pointcuts and web request exceptions.
 */
package dravedor.erp.layers.sys.core;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.logging.Logger;

import java.util.Arrays;

/**
 * sys层的调试帮助类：调试模式（Config.xml的dravedor.framework.core.debug）下把调用、记录操作和HQL写入日志。
 */
public class SysDebugHelper extends dravedor.erp.framework.core.SysDebugHelper {

	private static Logger log = Logger.getLogger(SysDebugHelper.class);

	/**
	 * The debug flag is checked before formatting, so no String.format work is done when debugging
	 * is off.
	 */
	private void debug(String format, Object... args) {
		if (FrameworkEnvironment.isDebug()) {
			log.debug(String.format(format, args));
		}
	}

	@Override
	public void clientCallIn(Object param, boolean isAsync) {
		// Synchronous calls put an empty string in place of the async marker, so the line reads
		// 客户端调用：<param>.
		debug("客户端调用%s：%s", isAsync ? "(异步)" : "", param);
	}

	@Override
	public void clientCallOut(Object result) {
		debug("客户端调用返回：%s", result);
	}

	@Override
	public void recordInsert(Object result) {
		debug("插入记录：%s", result);
	}

	@Override
	public void recordUpdate(Object result) {
		debug("更新记录：%s", result);
	}

	@Override
	public void recordDelete(Object result) {
		debug("删除记录：%s", result);
	}

	@Override
	public void hql(String hql, Object... params) {
		debug("HQL：%s 参数：%s", hql, Arrays.toString(params));
	}

	@Override
	public void webException(Exception e) {
		if (FrameworkEnvironment.isDebug()) {
			// The exception is passed to the logger as a throwable rather than formatted into
			// text, which keeps its stack trace.
			log.debug("Web请求异常", e);
		}
	}

	@Override
	public void anyCutIn(String pointName, Object... params) {
		debug("切入点%s：%s", pointName, Arrays.toString(params));
	}
}
