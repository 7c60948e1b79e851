/*
 * Checks access to Spring MVC handler methods before they run, and for anonymous access it sets up
 * and later tears down a temporary per-thread session. preHandle never returns false. A denied
 * request is stopped by the ERPException that checkAuthorization throws. The Anonymous branch
 * stores KEY_Anonymous and KEY_DataArea as thread-local properties. afterCompletion reads them to
 * roll back any open transaction, close the session, drop the user session and clear both keys.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionStackTrace;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.ArrayList;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * web请求用户权限
 */
public class WebAuthorizeInterceptor extends HandlerInterceptorAdapter {
	private Logger log = Logger.getLogger(WebAuthorizeInterceptor.class);

	/**
	 * These thread-local keys are set only after an anonymous session has been fully created.
	 * afterCompletion treats KEY_Anonymous being true as the sign that it must clean that session
	 * up.
	 */
	public static final String KEY_Anonymous = WebAuthorizeInterceptor.class.getName() + "#Anonymous";
	public static final String KEY_DataArea = WebAuthorizeInterceptor.class.getName() + "Dataarea";

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// Handlers that are not controller methods are passed without any check.
		if (handler instanceof HandlerMethod) {
			HandlerMethod handlerMethod = (HandlerMethod) handler;
			checkAuthorization(request, handlerMethod);
		}
		return true;
	}

	private void checkAuthorization(HttpServletRequest request, HandlerMethod handlerMethod) {
		Authorize authorizeAnnotation = (Authorize) handlerMethod.getMethodAnnotation(Authorize.class);
		if (authorizeAnnotation == null) {
			// Without an annotation, access is allowed when a user is logged in, in debug mode, or
			// when the controller's package does not match the web-layer pattern. For example,
			// a.b.layers.sales.web and a.b.layers.sales.web.api require login, while
			// a.b.layers.sales.service does not.
			if (UserSession.current() != null || FrameworkEnvironment.isDebug() == true
					|| handlerMethod.getBeanType().getPackage().getName()
							.matches("^(\\w+\\.)+layers\\.\\w+\\.web(\\.\\w+)*$") == false /** 非web代码，不需要认证 **/
			)
				return;
			else
				throw new ERPException("拒绝访问：接口要求完成登录验证，当前未登录或登录已过期");
		} else {
			AuthorizePolicy authorizePolicy = authorizeAnnotation.policy();
			switch (authorizePolicy) {
			case Authenticated:
				if (UserSession.current() == null)
					throw new ERPException("拒绝访问：接口要求完成登录验证，当前未登录或登录已过期");
				break;
			case Anonymous:
				// A request that already has a UserSession keeps it and gets no anonymous session.
				if (UserSession.current() != null)
					break;
				// 创建非真实用户会话
				String dataAreaParamKey = "_dataarea";
				// The data area id comes from the _dataarea header, then from the request
				// parameter. If both are blank and exactly one data area is defined, that data
				// area's name is used. The id must name an existing data area, or access is
				// refused.
				String dataAreaId = request.getHeader(dataAreaParamKey);
				if (StringUtils.isBlank(dataAreaId))
					dataAreaId = request.getParameter(dataAreaParamKey);
				DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
				if (StringUtils.isBlank(dataAreaId) && dataAreaManager.getDataAreas().size() == 1) {
					// 仅存在一个账套定义，默认账套信息
					dataAreaId = new ArrayList<DataArea>(dataAreaManager.getDataAreas()).get(0).getName();
				}
				if (StringUtils.isBlank(dataAreaId) == false && dataAreaManager.getDataArea(dataAreaId) != null) {
					String userId = authorizeAnnotation.userId();
					if (StringUtils.isBlank(userId))
						userId = FrameworkEnvironment.getWebAnonymousUserId();
					// For userId guest the service id is service_guest.
					String serviceId = "service_" + userId;
					try {
						// 创建GongqiSession
						ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());

						ServiceGuard.ensureFrameworkPolicy(serviceId, dataAreaId);

						ObjectContainer.getInstance(DravedorSessionFactory.class).newDravedorSession();
						// Both markers are set last. If an earlier step throws, afterCompletion
						// finds no marker, and the catch block below does the cleanup instead.
						ThreadLocalManager.setProperty(KEY_Anonymous, true);
						ThreadLocalManager.setProperty(KEY_DataArea, dataAreaId);
					} catch (Throwable e) {
						// On failure, the session id is removed and the data area's current
						// UserSession is dropped before the original error is rethrown.
						ThreadLocalManager.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
						UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class,
								dataAreaId);
						if (sessionManager != null) {
							UserSession session = UserSession.current();
							sessionManager.removeSession(session);
						}
						throw e;
					}
				} else
					throw new ERPException(String.format("拒绝访问：匿名登录接口缺少账套信息，通过参数%s携带账套信息", dataAreaParamKey));
				break;
			case None:
				break;
			}
		}
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		try {
			// Cleanup happens only when KEY_Anonymous marks a session created by this interceptor,
			// so sessions of logged-in users stay open.
			Object anonymous = ThreadLocalManager.getProperty(KEY_Anonymous);
			if (anonymous != null && ((Boolean) anonymous) == true) {
				// 仅关闭匿名用户发起的会话
				DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class)
						.getCurrentDravedorSession();
				if (dravedorSession != null) {
					// A transaction the handler left open is rolled back before closing. It is
					// logged with the recorded session stack when that stack is not empty.
					if (dravedorSession.existsTransaction()) {
						try {
							DravedorSession.ttsrollback();
						} catch (Throwable e) {
							log.warn("DravedorSession关闭异常", e);
						} finally {
							DravedorSessionStackTrace sessionStackTrace = DravedorSessionStackTrace.current();
							if (sessionStackTrace.isEmpty())
								log.warn("关闭Session前，仍存在未提交事务！", new ERPException(handler.toString()));
							else
								log.warn("关闭Session前，仍存在未提交事务！",
										new Exception(
												"DravedorSession操作堆栈：\r\\n" + sessionStackTrace.toString()));
						}
					}
					// Closing the session and removing the user session are guarded separately, so
					// a failure in one is logged and does not skip the other.
					try {
						ObjectContainer.getInstance(DravedorSessionFactory.class).closeDravedorSession(dravedorSession);
					} catch (Throwable e) {
						log.error("关闭匿名登录GongqiSession错误", e);
					}
				}
				ThreadLocalManager.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);

				try {
					String dataAreaId = (String) ThreadLocalManager.getProperty(KEY_DataArea);
					UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class,
							dataAreaId);
					if (sessionManager != null) {
						UserSession session = UserSession.current();
						if (session != null)
							sessionManager.removeSession(session);
					}
				} catch (Throwable e) {
					log.error("注销匿名登录UserSession错误", e);
				}
			}
		} finally {
			// Always clearing the markers stops the next request on a reused thread from being
			// treated as anonymous.
			ThreadLocalManager.removeProperty(KEY_Anonymous);
			ThreadLocalManager.removeProperty(KEY_DataArea);
		}
	}

}
