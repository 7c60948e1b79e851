/*
 * WebSocket endpoint at "/websocket_erp", with one instance per client connection. onOpen captures
 * the user ids from UserSession.current() and adds the instance to the current data area's
 * WebSocketManager. onClose searches every data area's manager to remove it. onMessage echoes
 * "HeartBeat" to the sender and broadcasts any other text to every socket in the current data
 * area's manager through sendMessage. Writes lock the Session object so concurrent sends on one
 * connection do not interleave.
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

@ServerEndpoint(value = "/websocket_erp", configurator = WebSocketHttpSessionConfigurator.class)
public class WebSocketModel {

    private static Logger log = Logger.getLogger(WebSocketModel.class);

    // 与客户端的连接
    private Session session;
    // 用户标识
    private String userId;
    // 用户会话标识
    private String userSessionId;

    public String getUserId() {
        return userId;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    @OnOpen
    public void onOpen(Session session, EndpointConfig config) {

        // 设置当前EndpointConfig
        WebSocketContextHolder.setEndpointConfig(config);

        UserSession userSession = UserSession.current();
        // With no current user session the connection stays open but is never registered, so it
        // receives no broadcasts and its ids stay null.
        if (userSession == null) {
            return;
        }

        // 获取用户标识和会话标识
        this.userId = userSession.getUserId();
        this.userSessionId = userSession.getUserSessionId();

        // 获取webSocket中的session对象
        this.session = session;

        // 添加到当前数据区域的管理器
        DataAreaHelper.getInstance(WebSocketManager.class).addWebSocket(this);

        log.debug("连接open：" + userId + "," + userSessionId);
        log.debug("当前webSocket连接数：" + DataAreaHelper.getInstance(WebSocketManager.class).getWebSocketSet().size());
    }

    @OnClose
    public void onClose() {

        // 在各数据区域中查找管理器进行清除
        WebSocketManager manager = null;
        // Stops at the first manager whose set contains this socket. If none contains it, manager
        // is the last non-null candidate seen and removeWebSocket is still called on it.
        // ERPException (WARN) is thrown only when no data area has a manager.
        Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
        for (DataArea dataArea : dataAreas) {
            WebSocketManager candidate = ObjectContainer.getInstance(WebSocketManager.class, dataArea.getName());
            if (candidate != null) {
                manager = candidate;
                if (candidate.getWebSocketSet().contains(this)) {
                    break;
                }
            }
        }

        if (manager != null) {
            // 从数据区域的管理器中移除
            manager.removeWebSocket(this);
            // 清除当前EndpointConfig
            WebSocketContextHolder.setEndpointConfig(null);

            log.debug("连接close：" + userId + "," + userSessionId);
            log.debug("当前webSocket连接数：" + manager.getWebSocketSet().size());

        } else {
            throw new ERPException(ERPExceptionType.WARN, "WebSocketManager null onClose");
        }
    }

    @OnMessage
    public void onMessage(String message, Session session) {

        log.debug("来自客户端的消息:" + message);

        // A heartbeat is answered only to its sender, with the same text, and is not broadcast.
        if ("HeartBeat".equals(message)) {
            try {
                // Locks the Session so this write does not interleave with other writes
                // synchronized on it. A failure is only logged.
                synchronized (session) {
                    session.getBasicRemote().sendText(message);
                }
            } catch (Throwable e) {
                log.warn("响应客户端WebSocket心跳请求异常", e);
            }

        } else {
            // 群发消息
            Set<WebSocketModel> webSocketSet = DataAreaHelper.getInstance(WebSocketManager.class).getWebSocketSet();
            // The sender is in the set too if it was registered in this data area, so it receives
            // its own message. A failure for one recipient is logged and the loop continues.
            for (WebSocketModel item : webSocketSet) {
                try {
                    item.sendMessage(message);
                } catch (Exception e) {
                    log.warn("群发WebSocket消息异常", e);
                }
            }
        }
    }

    @OnError
    public void onError(Session session, Throwable error) {

        // Errors whose message contains one of these client-abort texts are dropped without
        // handling.
        if (error != null && error.getMessage() != null &&
                (error.getMessage().contains("The client aborted the connection.") || error.getMessage().contains("reading data from the APR/native socket"))) {
            return;
        }

        if (error instanceof Exception) {
            handleException((Exception) error);
        } else {
            // A Throwable that is not an Exception, such as an Error or null, is wrapped because
            // handleException accepts only Exception.
            Exception ex = new Exception(error);
            handleException(ex);
        }
    }

    private static void handleException(Exception e) {
        ExceptionPolicy.handleException(e, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
    }

    public void sendMessage(String message) {
        log.debug("发送消息:" + message);
        try {
            synchronized (this.session) {
                // A closed session is skipped silently. A write failure surfaces as ERPException
                // wrapping the IOException.
                if (session.isOpen()) {
                    this.session.getBasicRemote().sendText(message);
                }
            }
        } catch (IOException e) {
            throw new ERPException(e);
        }
    }
}
