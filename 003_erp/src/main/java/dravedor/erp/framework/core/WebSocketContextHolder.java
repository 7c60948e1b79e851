/*
 * Keeps the endpoint config and the WebSocket session as two per-thread properties in
 * ThreadLocalManager. The config is stored under the WEB_SOCKET_CONTEXT key and the session under
 * that key plus a _Session suffix. Each getter reads only what its matching setter stored on the
 * same thread.
 */
package dravedor.erp.framework.core;

import javax.websocket.EndpointConfig;
import javax.websocket.Session;

/**
 * 当前线程正在处理的WebSocket端点配置和会话，保存在ThreadLocalManager中。
 */
public final class WebSocketContextHolder {

	private static final String WS_SESSION = ThreadConstants.WEB_SOCKET_CONTEXT + "_Session";

	public static void setEndpointConfig(EndpointConfig endpointConfig) {
		ThreadLocalManager.setProperty(ThreadConstants.WEB_SOCKET_CONTEXT, endpointConfig);
	}

	public static EndpointConfig getEndpointConfig() {
		return (EndpointConfig) ThreadLocalManager.getProperty(ThreadConstants.WEB_SOCKET_CONTEXT);
	}

	public static void setWSSession(Session session) {
		ThreadLocalManager.setProperty(WS_SESSION, session);
	}

	public static Session getWSSession() {
		return (Session) ThreadLocalManager.getProperty(WS_SESSION);
	}

	/**
	 * Removing both keys stops a reused thread from seeing the previous handler's config and
	 * session.
	 */
	public static void clear() {
		ThreadLocalManager.removeProperty(ThreadConstants.WEB_SOCKET_CONTEXT);
		ThreadLocalManager.removeProperty(WS_SESSION);
	}
}
