package dravedor.erp.framework.services;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.security.LoginCallback;

import java.util.Map;
import java.util.function.Function;

/**
 * 用户会话服务对用户会话的创建、销毁以及强制会话过期进行管理。
 *
 */
public interface UserSessionService {

    /**
     * 用户登录。
     *
     * @param userId     用户ID
     * @param password   密码
     * @param clientInfo 客户端信息
     * @param dataAreaId 要登录的数据域ID
     */
    void login(String userId, String password, Object clientInfo, String dataAreaId);

    /**
     * 用户登录。
     *
     * @param userId        用户ID
     * @param password      密码
     * @param clientInfo    客户端信息
     * @param loginCallback 登录回调
     * @return 返回的数据
     */
    default <T> T login(String userId, String password, Object clientInfo, LoginCallback<T> loginCallback, String dataAreaId) {
        // The null check sits outside the try, so a missing callback throws to the caller instead
        // of being routed to onLoginFail.
        if (loginCallback == null) {
            throw new ERPException(ERPExceptionType.WARN, "loginCallback不得为null");
        }

        // Any Throwable, including Errors, is caught here, so failures reach the caller only
        // through the callback's return value.
        try {
            login(userId, password, clientInfo, dataAreaId);
            // onLoginSuccess runs inside the try, so an exception it throws is also passed to
            // onLoginFail, after the login itself succeeded.
            return loginCallback.onLoginSuccess();

        } catch (Throwable t) {

            LoginFailException loginFailException;
            // A LoginFailException is passed on as is; anything else is wrapped so onLoginFail
            // always gets the same type.
            if (t instanceof LoginFailException) {
                loginFailException = (LoginFailException) t;
            } else {
                loginFailException = new LoginFailException(t);
            }

            // Whatever onLoginFail returns becomes the result; an exception thrown from it
            // propagates.
            return loginCallback.onLoginFail(loginFailException);
        }
    }

    /**
     * 通过token登录。
     *
     * @param token      访问令牌
     * @param clientInfo 客户端信息
     * @param dataAreaId 数据域ID
     */
    void loginByToken(String token, Object clientInfo, String dataAreaId);

    /**
     * 通过token登录。
     *
     * @param token         访问令牌
     * @param clientInfo    客户端信息
     * @param loginCallback 登录回调
     * @return 返回的数据
     */
    default <T> T loginByToken(String token, Object clientInfo, LoginCallback<T> loginCallback, String dataAreaId) {
        // Same contract as the password wrapper: a null callback throws, and any other failure
        // goes to onLoginFail.
        if (loginCallback == null) {
            throw new ERPException(ERPExceptionType.WARN, "loginCallback不得为null");
        }

        try {
            loginByToken(token, clientInfo, dataAreaId);
            return loginCallback.onLoginSuccess();

        } catch (Throwable t) {

            LoginFailException loginFailException;
            if (t instanceof LoginFailException) {
                loginFailException = (LoginFailException) t;
            } else {
                loginFailException = new LoginFailException(t);
            }

            return loginCallback.onLoginFail(loginFailException);
        }
    }

    /**
     * 通过编码登录。
     *
     * @param code           编码
     * @param convertUserIdd 授权码转换为用户id的函数
     */
    void loginByCode(String code, Function<String, String> convertUserIdd);

    /**
     * 通过编码登录。
     *
     * @param code           编码
     * @param convertUserIdd 授权码转换为用户id的函数
     * @param loginCallback  登录回调
     * @return 返回的数据
     */
    default <T> T loginByCode(String code, Function<String, String> convertUserIdd, LoginCallback<T> loginCallback) {
        // Same contract as the other wrappers; a null converter thrown by the implementation also
        // ends up in onLoginFail.
        if (loginCallback == null) {
            throw new ERPException(ERPExceptionType.WARN, "loginCallback不得为null");
        }

        try {
            loginByCode(code, convertUserIdd);
            return loginCallback.onLoginSuccess();

        } catch (Throwable t) {
            LoginFailException loginFailException;
            if (t instanceof LoginFailException) {
                loginFailException = (LoginFailException) t;
            } else {
                loginFailException = new LoginFailException(t);
            }

            return loginCallback.onLoginFail(loginFailException);
        }
    }

    /**
     * 用来向客户端传播一个命令，在登录完成后需要该命令。
     *
     * @return 命令
     */
    @Deprecated
    default Object clientCommandAfterLogin() {
        // Deprecated; the default sends no command.
        return null;
    }

    /**
     * 退出当前用户会话。
     */
    void logout();

    /**
     * 强制指定的会话过期，这会强制指定的用户会话无法继续使用系统。
     *
     * @param sessionID 要过期的会话ID
     */
    void kickOffSession(String sessionID);


    /**
     * 获取当前用户会话信息
     *
     * @return 用户会话信息
     */
    Map<String, Object> getCurrentUserSession();
}
