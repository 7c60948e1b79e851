package dravedor.erp.framework.security;

/**
 * 读取用户信息。
 */
public interface UserDetailDAO {

	/**
	 * @return 用户信息，用户不存在时为null
	 */
	UserDetail loadUserById(String userId);
}
