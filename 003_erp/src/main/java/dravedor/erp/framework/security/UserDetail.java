/*
 * Value object with final fields, built by UserDetailDAOImpl from one SysUser row and its
 * SysUserGroup rows. The group collection is stored as passed, so later changes to that collection
 * show through getUserGroups.
 */
package dravedor.erp.framework.security;

import java.util.Collection;

/**
 * 用户信息：登录时据此建立用户会话。
 */
public class UserDetail {

	private final String userId;

	private final String userName;

	private final boolean autoLogout;

	private final Collection<String> userGroups;

	public UserDetail(String userId, String userName, boolean autoLogout, Collection<String> userGroups) {
		this.userId = userId;
		this.userName = userName;
		this.autoLogout = autoLogout;
		this.userGroups = userGroups;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * @return 空闲超时后是否自动注销该用户的会话
	 */
	public boolean getAutoLogout() {
		return autoLogout;
	}

	public Collection<String> getUserGroups() {
		return userGroups;
	}
}
