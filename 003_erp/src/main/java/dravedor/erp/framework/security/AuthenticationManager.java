package dravedor.erp.framework.security;

/**
 * 身份验证：验证失败时抛出LoginFailException。
 */
public interface AuthenticationManager {

	/**
	 * 以用户ID和密码验证用户身份。
	 */
	void login(String userId, String password);

	/**
	 * 以访问令牌验证用户身份。
	 *
	 * @return 令牌所属的用户ID
	 */
	String loginByToken(String token);
}
