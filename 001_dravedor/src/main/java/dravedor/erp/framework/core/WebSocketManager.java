package dravedor.erp.framework.core;

import java.util.Set;

/**
 * WebSocket管理器
 */
public interface WebSocketManager {
	/**
	 * 获取WebSocket集合
	 * @return WebSocket集合
	 */
	Set<WebSocketModel> getWebSocketSet();

	/**
	 * 添加WebSocket
	 * @param webSocket WebSocket
	 */
	void addWebSocket(WebSocketModel webSocket);

	/**
	 * 移除WebSocket
	 * @param webSocket WebSocket
	 */
	void removeWebSocket(WebSocketModel webSocket);
}
