/*
 * Event whose source is the new UserSession, with the client information map from login kept
 * alongside it; both getters return what the constructor received.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.security.UserSession;

import java.util.Map;

/**
 * 用户登录、新的用户会话登记后发布的事件，source为该用户会话。
 */
public class UserSessionCreatedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given, so it may be null and is not copied.
	 */
	private final Map<String, Object> clientInfo;

	public UserSessionCreatedEvent(UserSession userSession, Map<String, Object> clientInfo) {
		super(userSession);
		this.clientInfo = clientInfo;
	}

	public UserSession getUserSession() {
		return (UserSession) getSource();
	}

	/**
	 * @return 登录时客户端传来的信息，可能为null
	 */
	public Map<String, Object> getClientInfo() {
		return clientInfo;
	}
}
