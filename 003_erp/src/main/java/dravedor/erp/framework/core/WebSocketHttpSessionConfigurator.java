/*
 * During the WebSocket handshake, stores the request's HttpSession in the endpoint configuration's
 * user properties under the HttpSession class name, where endpoint code can fetch it. If the
 * config, request, session or property map is missing, it silently does nothing.
 */
package dravedor.erp.framework.core;

import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * 握手时将HttpSession保存到端点配置的用户属性中
 * 
 ***/
public class WebSocketHttpSessionConfigurator extends ServerEndpointConfig.Configurator {

    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest req, HandshakeResponse resp) {
        if (sec == null) {
            return;
        } // if

        if (req == null) {
            return;
        } // if

        HttpSession httpSession = (HttpSession) req.getHttpSession();
        if (httpSession == null) {
            return;
        } // if

        Map<String, Object> ps = sec.getUserProperties();
        if (ps == null) {
            return;
        } // if

        ps.put(HttpSession.class.getName(), httpSession);
    }
}
