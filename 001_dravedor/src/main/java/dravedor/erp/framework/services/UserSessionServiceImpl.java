/*
 * Implements the session service over an HTTP request. Each of the three logins turns its input
 * into a user id, then checks the current session: the same user makes the call a no-op, a
 * different user is refused, and no session leads to createUserSession and then an access-token
 * cookie. createUserSession loads the user, builds a session with a random UUID id, stores the
 * token in a thread-local, registers the session with the current data area's UserSessionManager
 * and publishes a created event. Logout and kick-off both remove sessions from that same manager.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.UserSessionCreatedEvent;
import dravedor.erp.framework.event.UserSessionDestroyedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.security.AuthenticationManager;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserDetail;
import dravedor.erp.framework.security.UserDetailDAO;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户会话服务。
 *
 */
public class UserSessionServiceImpl implements UserSessionService {


    /**
     * @see UserSessionService#login(String, String,
     * Object, String)
     */
    @Override
    public void login(String userId, String password, Object clientInfo, String dataAreaId) {
        // Credentials are checked first. If this call throws, the exception leaves the method
        // before any session lookup, so no session or cookie is created.
        AuthenticationManager authenticationManager = ObjectContainer.getInstance(AuthenticationManager.class);
        authenticationManager.login(userId, password);

        UserSession userSession = UserSession.current();

        // A live session is never replaced. For example, if the session belongs to "alice" and the
        // login is for "bob", a LoginFailException is thrown that names both ids.
        if (userSession != null) {
            // 如果当前用户的登录信息不为空

            if (userSession.getUserId().equals(userId)) {
                // 如果重新登录时账号相同，不做处理
                return;
            } else {
                throw new LoginFailException(ERPExceptionType.WARN,
                        String.format("重新登录时账号不匹配：%s %s", userSession.getUserId(), userId));
            }
        } else {

            // clientInfo is cast to a Map without a check. It reaches only the
            // UserSessionCreatedEvent, not the session itself.
            userSession = createUserSession(dataAreaId, userId, (Map<String, Object>) clientInfo);

            // 把获取的sessionId写入到cookie中
            writeAccessTokenCookie(userSession);
        }
    }

    /**
     * @see UserSessionService#loginByToken(String, Object, String)
     */
    @Override
    public void loginByToken(String token, Object clientInfo, String dataAreaId) {
        AuthenticationManager authenticationManager = ObjectContainer.getInstance(AuthenticationManager.class);

        // 通过令牌登录
        String userId = authenticationManager.loginByToken(token);
        // The token is resolved to a user id. A null, empty or whitespace-only result is rejected
        // with an ERROR before the current session is looked at.
        if (StringUtils.isBlank(userId)) {
            throw new ERPException(ERPExceptionType.ERROR, "UserId不允许为空");
        }

        UserSession userSession = UserSession.current();

        // 如果当前用户的登录信息不为空
        if (userSession != null) {

            if (userSession.getUserId().equals(userId)) {
                // 如果重新登录时账号相同，不做处理
                return;
            } else {
                throw new LoginFailException(ERPExceptionType.WARN,
                        String.format("重新登录时账号不匹配：%s %s", userSession.getUserId(), userId));
            }
        } else {
            userSession = createUserSession(dataAreaId, userId, (Map<String, Object>) clientInfo);

            // 自定义登录参数
            if (clientInfo != null && clientInfo instanceof Map) {
                // Only clientParameters is copied onto the session, and only when the key is
                // present with a non-null value. That value is cast to String.
                Map paramsMap = (Map) clientInfo;
                if (paramsMap.containsKey("clientParameters") && paramsMap.get("clientParameters") != null) {
                    userSession.setProperty("clientParameters", (String) paramsMap.get("clientParameters"));
                }
            }

            // 把获取的sessionId写入到cookie中
            writeAccessTokenCookie(userSession);
        }
    }

    /**
     * @see UserSessionService#loginByCode(String, Function)
     */
    @Override
    public void loginByCode(String code, Function<String, String> convertUserId) {
        // This path does no credential check here. Whatever the function returns for the code
        // becomes the user id, and only a blank result is rejected.
        Objects.requireNonNull(convertUserId, "UserId转换函数不允许为空");

        String userId = convertUserId.apply(code);
        if (StringUtils.isBlank(userId)) {
            throw new ERPException(ERPExceptionType.ERROR, "UserId不允许为空");
        }

        UserSession userSession = UserSession.current();

        // 如果当前用户的登录信息不为空
        if (userSession != null) {

            if (userSession.getUserId().equals(userId)) {
                // 如果重新登录时账号相同，不做处理
                return;
            } else {
                throw new LoginFailException(ERPExceptionType.WARN,
                        String.format("重新登录时账号不匹配：%s %s", userSession.getUserId(), userId));
            }
        } else {

            // A code login carries no data area, so the default one from DataAreaManager is used.
            // No client info is passed on to the created event.
            DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
            String dataAreaId = dataAreaManager.getDefaultDataArea();

            userSession = createUserSession(dataAreaId, userId, null);

            // 把获取的sessionId写入到cookie中
            writeAccessTokenCookie(userSession);
        }
    }

    /**
     * 写一个AccessToken的Cookie。
     *
     * @param userSession 用户会话
     */
    private void writeAccessTokenCookie(UserSession userSession) {
        // 把获取的sessionId写入到cookie中

        HttpServletResponse httpResponse = HttpContext.current().getResponse();
        // Without a response object no cookie is written, but the session created before this call
        // stays registered.
        if (httpResponse != null) {
            // HttpOnly属性可以阻止javascript脚本访问到cookie, 以减少XSS风险
            String cookieText = String.format("%s=%s; Path=/; HttpOnly;", "X-Access-Token", UserSession.current()
                    .getUserSessionId());

            // The id is read from UserSession.current(), not from the parameter, so this runs only
            // after createUserSession has stored the token and registered the session. setHeader
            // replaces any earlier Set-Cookie header on this response.
            httpResponse.setHeader("Set-Cookie", cookieText);
        }
    }

    /**
     * Refuses to work without an HTTP request. An unknown user id is also rejected before any
     * session object exists.
     */
    private UserSession createUserSession(String dataAreaId, String userId, Map<String, Object> clientInfo) {
        HttpServletRequest request = HttpContext.current().getRequest();
        if (request == null) {
            throw new ERPException(ERPExceptionType.WARN, "仅支持注册HTTP请求用户会话。");
        }

        UserDetailDAO userDetailDAO = ObjectContainer.getInstance(UserDetailDAO.class);
        UserDetail userDetail = userDetailDAO.loadUserById(userId);
        if (userDetail == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("无效的用户：%s", userId));
        }

        // 用户登录成功后，生成sessionId
        UserSession userSession = new UserSession(SessionType.User, UUID.randomUUID().toString(), userDetail.getUserId());
        userSession.setUserName(userDetail.getUserName());
        userSession.setAutoLogout(userDetail.getAutoLogout());

        // 用户组
        userDetail.getUserGroups().forEach(userSession::addUserGroup);

        // 将用户登录IP存入属性中
        userSession.setProperty("RemoteAddr", getRemoteAddress());
        // The data area id is stored as given, which on the password and token paths is the
        // caller's value and is not checked here.
        userSession.setProperty("Dravedor_ERP_Data_Area", dataAreaId);

        // Puts the new session id into the thread-local under the same name as the cookie, before
        // the session is registered and the event is published.
        ThreadLocalManager.setProperty("X-Access-Token", userSession.getUserSessionId());

        // 注册当前会话
        UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
        userSessionManager.registerNewSession(userSession);

        // 发送新会话创建事件
        ApplicationEventHelper.publishApplicationEvent(new UserSessionCreatedEvent(userSession, clientInfo));

        return userSession;
    }

    /**
     * 获取客户端的IP地址。
     *
     * @return 客户端IP
     */
    private String getRemoteAddress() {
        String address;

        HttpServletRequest request = HttpContext.current().getRequest();
        if (request == null) {
            return null;
        }

        String ipAddresses = request.getHeader("x-forwarded-for");
        if (StringHelper.isNotBlank(ipAddresses)) {
            if (ipAddresses.indexOf(',') != -1) {
                address = ipAddresses.substring(0, ipAddresses.indexOf(','));
            } else {
                address = ipAddresses.substring(0, ipAddresses.length());
            }
        } else {
            address = request.getRemoteAddr();
        }
        return address;
    }

    /**
     * @see UserSessionService#logout()
     */
    @Override
    public void logout() {
        UserSession session = UserSession.current();
        // Logging out with no current session does nothing and leaves any cookie in place.
        if (session == null) {
            return;
        }

        UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
        // Unlike kickOffSession, this path removes the session without publishing a
        // UserSessionDestroyedEvent.
        userSessionManager.removeSession(session);
        // 清除Cookie中的AccessToken
        expireAccessTokenCookie();

        // Clears the thread-local token that createUserSession set, after the session is removed
        // and the cookie expired.
        ThreadLocalManager.removeProperty("X-Access-Token");
    }

    /**
     * 当前HttpResponse中设置要过期的AccessToken Cookie。
     */
    private void expireAccessTokenCookie() {
        HttpServletRequest httpServletRequest = HttpContext.current().getRequest();
        if (httpServletRequest == null) {
            return;
        }

        // A cookie is expired only if the request sent one named X-Access-Token, matched without
        // regard to case.
        Cookie[] cookies = httpServletRequest.getCookies();
        if (cookies != null) {
            Optional<Cookie> accessTokenCookieOptional = Arrays.stream(cookies)
                    .filter(cookie -> "X-Access-Token".equalsIgnoreCase(cookie.getName()))
                    .findFirst();
            if (accessTokenCookieOptional.isPresent()) {
                HttpServletResponse httpResponse = HttpContext.current().getResponse();
                Cookie accessTokenCookie = accessTokenCookieOptional.get();
                // Reuses the request's cookie with max age 0 and path "/", the same path used when
                // it was written, so the browser drops it.
                accessTokenCookie.setMaxAge(0);
                accessTokenCookie.setPath("/");
                httpResponse.addCookie(accessTokenCookie);
            }
        }
    }

    /**
     * @see UserSessionService#kickOffSession(String)
     */
    @Override
    public void kickOffSession(String sessionID) {
        UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);

        // An unknown session id is ignored, so kicking the same session twice is harmless.
        UserSession userSession = userSessionManager.getSession(sessionID);
        if (userSession == null) {
            return;
        }

        // The finally block removes the session even when a listener of the destroyed event
        // throws, and that exception still reaches the caller.
        try {
            // 发布用户会话被销毁事件
            UserSessionDestroyedEvent destroyedEvent = new UserSessionDestroyedEvent(userSession);
            ApplicationEventHelper.publishApplicationEvent(destroyedEvent);
        } finally {
            DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).removeSession(userSession);
        }
    }

    /**
     * 获取当前用户信息
     *
     * @return 用户信息
     */
    @Override
    public Map<String, Object> getCurrentUserSession() {
        // LinkedHashMap keeps the keys in the order they are put. Without a session the result is
        // an empty map, never null.
        Map<String, Object> currentUserInfo = new LinkedHashMap<>();

        UserSession currentUserSession = UserSession.current();
        if (currentUserSession != null) {
            currentUserInfo.put("sessionType", currentUserSession.getSessionType().name());
            currentUserInfo.put("userSessionId", currentUserSession.getUserSessionId());
            currentUserInfo.put("userId", currentUserSession.getUserId());
            currentUserInfo.put("userName", currentUserSession.getUserName());
            currentUserInfo.put("userGroups", currentUserSession.getUserGroups());
            currentUserInfo.put("autoLogout", currentUserSession.getAutoLogout());
            // The login date and the login time are both formatted from the one getLoginDate
            // value.
            currentUserInfo.put("loginDate", SysDateHelper.simpleDate(currentUserSession.getLoginDate()));
            currentUserInfo.put("loginTime", SysTimeHelper.simpleTime(currentUserSession.getLoginDate()));
            currentUserInfo.put("lastCallPrefix", currentUserSession.getLastCallPrefix());
            currentUserInfo.put("lastCallSuffix", currentUserSession.getLastCallSuffix());
            currentUserInfo.put("lastPresenceTime", currentUserSession.getLastPresenceTime());
        }

        return currentUserInfo;
    }
}
