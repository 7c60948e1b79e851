/*
 * Holds WebSocket endpoints in a copy-on-write set. Add and remove are synchronized, and
 * getWebSocketSet returns the live set itself. Callers can iterate that set while others add or
 * remove, because iteration works on a snapshot.
 */
package dravedor.erp.framework.core;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * WebSocket管理器实现
 */
public class WebSocketManagerImpl implements WebSocketManager {
	private CopyOnWriteArraySet<WebSocketModel> webSocketSet = new CopyOnWriteArraySet<>();

	/**
	 * 获取WebSocket集合
	 * @return WebSocket集合
	 */
	@Override
	public synchronized Set<WebSocketModel> getWebSocketSet() {
		return this.webSocketSet;
	}

	/**
	 * 添加WebSocket
	 * @param webSocket WebSocket
	 */
	@Override
	public synchronized void addWebSocket(WebSocketModel webSocket) {
		this.webSocketSet.add(webSocket);
	}

	/**
	 * 移除指定WebSocket
	 * @param webSocket WebSocket
	 */
	@Override
	public synchronized void removeWebSocket(WebSocketModel webSocket) {
		this.webSocketSet.remove(webSocket);
	}
}
