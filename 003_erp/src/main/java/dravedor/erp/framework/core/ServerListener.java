/*
 * Two no-argument callbacks; implementations are registered through ServerListenerManager.
 */
package dravedor.erp.framework.core;

/**
 * 服务器启动完成及即将停止时得到通知。
 */
public interface ServerListener {

	void serverStarted();

	void serverStopping();
}
