/*
 * Serves the /websocket_erp endpoint. On open, an instance captures the current user session and
 * registers itself with the data area's WebSocketManager. On close, it searches every data area's
 * manager to remove itself. Incoming "HeartBeat" text is echoed back to the sender, and any other
 * message from a registered connection is relayed to every socket in the manager's set, the sender
 * included. Errors other than two known disconnect messages go to the service exception policy.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * WebSocket模型
 */
@ServerEndpoint(value = "/websocket_erp", configurator = WebSocketHttpSessionConfigurator.class)
public class WebSocketModel {
	private static Logger log = Logger.getLogger(WebSocketModel.class);

	/**
	 * Stays null when onOpen finds no user session; onMessage uses that to skip relaying, and
	 * onOpen never adds such an instance to a manager.
	 */
	private Session session;
	private String userId;
	private String userSessionId;

	/**
	 * 获取当前WebSocket所属用户标识
	 * @return 用户标识
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * 获取当前WebSocket所属用户会话标识
	 * @return 用户会话标识
	 */
	public String getUserSessionId() {
		return this.userSessionId;
	}

	/**
	 * WebSocket连接打开事件
	 * @param session WebSocket会话
	 * @param config 端点配置
	 */
	@OnOpen
	public void onOpen(Session session, EndpointConfig config) {
		// 注入WebSocket上下文
		WebSocketContextHolder.setEndpointConfig(config);

		// Without a current user session the connection stays open but unregistered, so it gets
		// heartbeat echoes and no relayed messages.
		UserSession userSession = UserSession.current();
		if (userSession == null) {
			return;
		}

		userId = userSession.getUserId();   // 获取用户标识
		userSessionId = userSession.getUserSessionId();   // 获取用户会话标识

		this.session = session;

		DataAreaHelper.getInstance(WebSocketManager.class).addWebSocket(this);
	}

	/**
	 * webSocket连接关闭事件
	 * @param session WebSocket会话
	 * @param closeReason 连接关闭原因
	 */
	@OnClose
	public void onClose(Session session, CloseReason closeReason) {
		WebSocketManager manager = null;
		// Looks up the manager of each data area instead of only the current one, and stops at the
		// manager that contains this instance. If none contains it, manager ends as the last
		// non-null one found, and removing from it changes nothing.
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			WebSocketManager candidate = ObjectContainer.getInstance(WebSocketManager.class, dataArea.getName());
			if (candidate != null) {
				manager = candidate;
				if (candidate.getWebSocketSet().contains(this)) {
					break;
				}
			}
		}

		if (manager != null) {
			manager.removeWebSocket(this);

			WebSocketContextHolder.clear();
			log.debug("连接close：" + userId + "," + userSessionId);
			log.debug("当前webSocket连接数：" + manager.getWebSocketSet().size());
		} else {
			// Reached only when no data area yields a WebSocketManager.
			throw new ERPException(ERPExceptionType.WARN, "WebSocketManager null onClose");
		}
	}

	/**
	 * webSocket消息接收事件
	 * @param message 消息
	 * @param session WebSocket会话
	 */
	@OnMessage
	public void onMessage(String message, Session session) {
		log.debug("来自客户端的消息:" + message);

		// 心跳消息
		if ("HeartBeat".equals(message)) {
			// 发送心跳通知
			try {
				// Locks the same monitor that sendMessage holds, so a heartbeat echo and a relayed
				// message are not written to the remote endpoint at the same time.
				synchronized (this) {
					session.getBasicRemote().sendText(message);
				}
			} catch (Throwable e) {
				log.warn("响应客户端WebSocket心跳请求异常：" + session.isOpen(), e);
			}

			return;
		}

		// 未关联用户会话的连接不转发消息
		if (this.session == null) {
			return;
		}

		Set<WebSocketModel> webSocketSet = DataAreaHelper.getInstance(WebSocketManager.class).getWebSocketSet();
		// A failed send to one socket is logged and the loop moves on, so one broken connection
		// does not stop delivery to the rest.
		for (WebSocketModel item : webSocketSet) {
			try {
				item.sendMessage(message);
			} catch (Exception e) {
				log.warn("转发WebSocket消息异常：" + item.getUserId() + "," + item.getUserSessionId(), e);
			}
		}
	}

	/**
	 * webSocket错误事件
	 * @param session WebSocket会话
	 * @param error 错误
	 */
	@OnError
	public void onError(Session session, Throwable error) {
		// These two messages are treated as ordinary client disconnects and dropped; a Throwable
		// that is not an Exception is wrapped so handleException can accept it.
		if (error != null && error.getMessage() != null && (error.getMessage().contains("The client aborted the connection.") || error.getMessage()
				.contains("reading data from the APR/native socket"))) { // 什么都不做
			return;
		} else if (error instanceof Exception) {
			handleException((Exception) error);
		} else {
			Exception ex = new Exception(error);
			handleException(ex);
		}
	}

	/**
	 * Swallows anything the exception policy throws, so error handling never propagates out of the
	 * WebSocket callback.
	 */
	private static void handleException(Exception e) {
		try {
			ExceptionPolicy.handleException(e, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
		} catch (Exception e1) {
		} // 什么都不做
	}

	/**
	 * 发送消息
	 * @param message 消息
	 */
	public synchronized void sendMessage(String message) {
		log.debug("发送消息:" + message);
		try {
			// Closed sessions are skipped without error; an IOException from sending is wrapped in
			// ERPException, which the relay loop in onMessage catches and logs.
			if (this.session.isOpen()) {
				this.session.getBasicRemote().sendText(message);
			}
		} catch (IOException e) {
			// 把异常向上传递
			throw new ERPException(e);
		}
	}
}
