/*
 * Defines one endpoint instance per client connection. On open it takes the current user session
 * and registers itself with the current data area's WebSocketManager; on close it searches every
 * data area's manager and removes itself. An incoming "HeartBeat" text is echoed to its sender,
 * and any other text is broadcast unchanged to every connection registered in the current data
 * area. Errors other than client disconnects go to the service exception policy.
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

import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * ERP的WebSocket服务端点，每个客户端连接对应一个实例
 */
@ServerEndpoint(value = "/websocket_erp", configurator = WebSocketHttpSessionConfigurator.class)
public class WebSocketModel {

	private static Logger log = Logger.getLogger(WebSocketModel.class);

	// 与某个客户端的连接会话
	private Session session;

	// 此webSocketConnector所属的用户
	private String userId;

	// 此webSocketConnector所属的用户会话
	private String userSessionId;

	public String getUserId() {
		return userId;
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	/**
	 * 连接建立成功调用的方法
	 * 
	 * @param session
	 * @param config
	 */
	@OnOpen
	public void onOpen(Session session, EndpointConfig config) {
		// Runs before the user-session check, so the config is recorded even for a connection that
		// is then left unregistered.
		WebSocketContextHolder.setEndpointConfig(config);

		// 获取UserSession
		UserSession userSession = UserSession.current();
		if (userSession == null) {
			// Without a user session the connection is never added to a manager, so it receives no
			// broadcasts.
			return;
		} // if

		this.userId = userSession.getUserId();
		this.userSessionId = userSession.getUserSessionId();
		this.session = session;

		// 加入set中
		DataAreaHelper.getInstance(WebSocketManager.class).addWebSocket(this);
		log.debug("连接open：" + this.userId + "," + this.userSessionId);
		log.debug("当前webSocket连接数：" + DataAreaHelper.getInstance(WebSocketManager.class).getWebSocketSet().size());
	}

	/**
	 * 连接关闭调用的方法
	 */
	@OnClose
	public void onClose() {
		WebSocketManager manager = null;
		// Checks every data area's manager. If none contains this connection, manager ends as the
		// last non-null one found, and removal is attempted there.
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		for (DataArea dataArea : dataAreas) {
			WebSocketManager candidate = ObjectContainer.getInstance(WebSocketManager.class, dataArea.getName());
			if (candidate != null) {
				manager = candidate;
				if (candidate.getWebSocketSet().contains(this)) {
					break;
				} // if
			} // if
		} // for
		if (manager != null) {
			// 从set中删除
			manager.removeWebSocket(this);

			WebSocketContextHolder.setEndpointConfig(null);
			log.debug("连接close：" + this.userId + "," + this.userSessionId);
			log.debug("当前webSocket连接数：" + manager.getWebSocketSet().size());
		} else {
			// Raised at WARN level only when no data area has a WebSocketManager at all.
			throw new ERPException(ERPExceptionType.WARN, "WebSocketManager null onClose");
		} // if
	}

	/**
	 * MessageModel来自客户端的消息，只会发生在客户端向服务端发送消息
	 */
	@OnMessage
	public void onMessage(String message, Session session) {
		log.debug("来自客户端的消息:" + message);
		// HeartBeat为前端发送的链接保持消息
		if ("HeartBeat".equals(message)) {
			try {
				// The reply goes only to the sending session, and a failed reply is ignored.
				session.getBasicRemote().sendText(message);
			} catch (IOException e) {
				// 心跳回复失败不做处理
			}
			return;
		}
		// 其他消息原样转发给本数据区的所有WebSocketModel，不做业务处理
		Set<WebSocketModel> webSocketSet = DataAreaHelper.getInstance(WebSocketManager.class).getWebSocketSet();
		for (WebSocketModel item : webSocketSet) {
			try {
				// A failure for one recipient is logged and skipped, so the remaining recipients
				// still get the message.
				item.sendMessage(message);
			} catch (ERPException e) {
				log.debug("消息发送失败：" + item.getUserId() + "," + item.getUserSessionId());
			}
		}
	}

	@OnError
	public void onError(Session session, Throwable error) {
		// 客户端断开连接引起的异常不做处理
		if (error != null && error.getMessage() != null
				&& (error.getMessage().contains("The client aborted the connection.")
				|| error.getMessage().contains("reading data from the APR/native socket"))) {
			return;
		} // if
		if (error instanceof Exception) {
			handleException((Exception) error);
		} else {
			// A non-Exception throwable such as an Error is wrapped, because the policy accepts
			// only an Exception.
			Exception exc = new Exception(error);
			handleException(exc);
		} // if
	}

	private static void handleException(Exception excption) {
		ExceptionPolicy.handleException(excption, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
	}

	/**
	 * 服务端向客户端发送消息
	 * 
	 * @param message
	 */
	public void sendMessage(String message) {
		log.debug("发送消息:" + message);
		try {
			// Locks on the session so that broadcasts from different threads do not interleave
			// writes on one connection. A closed session is skipped without error, and an
			// IOException is rethrown as ERPException.
			synchronized (this.session) {
				if (session.isOpen()) {
					this.session.getBasicRemote().sendText(message);
				}
			}
		} catch (IOException e) {
			throw new ERPException(e);
		}
	}

}
