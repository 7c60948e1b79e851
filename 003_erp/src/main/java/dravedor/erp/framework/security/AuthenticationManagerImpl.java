/*
 * Checks a user in two ways: a password against the stored BCrypt hash, or a token looked up in
 * each data area's session manager in turn.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.LoginFailException;

import java.util.List;

import org.hibernate.Hibernate;
import org.mindrot.jbcrypt.BCrypt;

/**
 * 身份验证：密码与当前账套数据库SysUser表中该用户的Password（BCrypt散列）比较；
 * 访问令牌即X-Access-Token，也就是某个账套中现有用户会话的ID。
 */
public class AuthenticationManagerImpl implements AuthenticationManager {

	@Override
	public void login(String userId, String password) {
		// The positional parameter keeps the user id out of the SQL text, and the scalar is typed
		// as a string so that the cast below holds.
		List<?> passwords = UserDetailDAOImpl.currentDravedorSession()
				.getSQLQuery("SELECT Password FROM SysUser WHERE UserId = ?")
				.addScalar("Password", Hibernate.STRING).setString(0, userId).list();
		// An unknown user and a wrong password raise the same message; if several rows match, only
		// the first hash is checked.
		if (passwords.isEmpty() || !BCrypt.checkpw(password, (String) passwords.get(0))) {
			throw new LoginFailException(ERPExceptionType.WARN, String.format("用户名或密码错误：%s", userId));
		}
	}

	@Override
	public String loginByToken(String token) {
		// Data areas are tried in the order DataAreaManager returns them and the first one that
		// holds the token wins; a data area with no registered manager is skipped.
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			UserSessionManager userSessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea.getName());
			UserSession userSession = userSessionManager == null ? null : userSessionManager.getSession(token);
			if (userSession != null) {
				return userSession.getUserId();
			}
		}
		throw new LoginFailException(ERPExceptionType.WARN, "无效的访问令牌");
	}
}
