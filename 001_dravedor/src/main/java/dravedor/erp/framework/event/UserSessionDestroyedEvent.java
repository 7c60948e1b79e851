/*
 * Event whose source is the ending UserSession; getUserSession casts the source back to that type.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.security.UserSession;

/**
 * 用户会话被强制结束（踢出或空闲超时）前发布的事件，source为该用户会话。
 */
public class UserSessionDestroyedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public UserSessionDestroyedEvent(UserSession userSession) {
		super(userSession);
	}

	public UserSession getUserSession() {
		return (UserSession) getSource();
	}
}
