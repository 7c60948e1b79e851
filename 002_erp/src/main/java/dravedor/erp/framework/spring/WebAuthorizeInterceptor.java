/*
 * Enforces per-endpoint login rules before Spring MVC handler methods run and, for anonymous
 * endpoints, builds a temporary framework session that is torn down after the request. preHandle
 * reads the Authorize annotation on the target method. An anonymous call with a known data area
 * gets a fresh session id, a service policy and a new DravedorSession on the current thread, and
 * two thread-local keys record this. afterCompletion reads those keys to roll back, close and
 * deregister what preHandle created, and it always clears the keys so a reused thread does not
 * carry them into its next request.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class WebAuthorizeInterceptor extends HandlerInterceptorAdapter {
	private Logger log = Logger.getLogger(WebAuthorizeInterceptor.class);
	/**
	 * Thread-local key whose true value marks the current request as running under an anonymous
	 * session built by validateAuthorize; afterCompletion only cleans up when it is set.
	 */
	public static final String KEY_Anonymous = new StringBuilder(
			WebAuthorizeInterceptor.class.getName()).append("#Anonymous")
			.toString();
	/**
	 * Thread-local key holding the data area id used for the anonymous session, so afterCompletion
	 * can find the matching UserSessionManager.
	 */
	public static final String KEY_DataArea = new StringBuilder(
			WebAuthorizeInterceptor.class.getName()).append("Dataarea")
			.toString();

	/**
	 * Only controller methods are checked, and other handler types pass through. A failed check
	 * throws, so the method returns true whenever it returns normally.
	 */
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {
		if (handler instanceof HandlerMethod) {
			HandlerMethod handlerMethod = (HandlerMethod) handler;
			validateAuthorize(request, handlerMethod);
		}
		return true;
	}

	private void validateAuthorize(HttpServletRequest request,
			HandlerMethod handlerMethod) {
		Authorize authorizeAnnotation = (Authorize) handlerMethod
				.getMethodAnnotation(Authorize.class);
		// A method without the annotation is treated like Authenticated: a logged-in user is
		// required except in debug mode.
		if (authorizeAnnotation == null) {
			if (UserSession.current() == null && !FrameworkEnvironment.isDebug())
				throw new ERPException("拒绝访问：接口要求完成登录验证，当前未登录或登录已过期");
			return;
		}
		AuthorizePolicy authorizePolicy = authorizeAnnotation.policy();
		switch (authorizePolicy) {
		case Authenticated:
			if (UserSession.current() == null && !FrameworkEnvironment.isDebug())
				throw new ERPException("拒绝访问：接口要求完成登录验证，当前未登录或登录已过期");
			break;
		case Anonymous:
			// A request that already has a user session needs no anonymous session and keeps the
			// one it has.
			if (UserSession.current() != null) {
				break;
			}
			// The data area is taken from the request header, falling back to the request parameter
			String dataAreaParamKey = "_dataarea";
			String dataAreaId = request.getHeader(dataAreaParamKey);
			if (StringUtils.isBlank(dataAreaId)) {
				dataAreaId = request.getParameter(dataAreaParamKey);
			}
			DataAreaManager dataAreaManager = ObjectContainer
					.getInstance(DataAreaManager.class);
			// A blank id, or one the DataAreaManager does not know, is rejected in the else
			// branch, so anonymous endpoints only run inside a known data area.
			if ((!StringUtils.isBlank(dataAreaId))
					&& dataAreaManager.getDataArea(dataAreaId) != null) {
				String userId = authorizeAnnotation.userId();
				if (StringUtils.isBlank(userId)) {
					userId = "anonymous";
				}
				// The service identity is derived from the annotation's user id; for example, a
				// blank userId gives "service_anonymous".
				String serviceId = new StringBuilder("service_").append(userId)
						.toString();
				try {
					// The session id is set before the policy check and session creation, which
					// both run on this thread. The two keys are set last, so they only mark a
					// session that was fully built.
					ThreadLocalManager.setProperty(
							ThreadConstants.DRAVEDOR_SESSION_ID,
							UUID.randomUUID().toString());
					ServiceGuard.ensureFrameworkPolicy(serviceId, dataAreaId);
					ObjectContainer.getInstance(DravedorSessionFactory.class)
							.newDravedorSession();
					ThreadLocalManager.setProperty(KEY_Anonymous, true);
					ThreadLocalManager.setProperty(KEY_DataArea, dataAreaId);
				} catch (Throwable e) {
					ThreadLocalManager
							.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
					UserSessionManager sessionManager = ObjectContainer
							.getInstance(UserSessionManager.class, dataAreaId);
					if (sessionManager != null) {
						UserSession session = UserSession.current();
						sessionManager.removeSession(session);
					}
					throw e;
				}
				break;
			} else {
				throw new ERPException(String.format(
						"拒绝访问：匿名登录接口缺少账套信息，通过参数%s携带账套信息",
						new Object[] { dataAreaParamKey }));
			}
		// Any other policy value performs no check.
		default:
			break;
		}
	}

	public void afterCompletion(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		// The finally block clears both keys even if cleanup fails, because the thread may serve
		// later requests.
		try {
			Object anonymous = ThreadLocalManager.getProperty(KEY_Anonymous);
			if ((anonymous != null) && ((Boolean) anonymous).booleanValue()) {
				DravedorSession dravedorSession = ((DravedorSessionFactory) ObjectContainer
						.getInstance(DravedorSessionFactory.class))
						.getCurrentDravedorSession();
				if (dravedorSession != null) {
					// An open transaction here means the handler did not commit. It is rolled
					// back, and a warning naming the handler is logged whether or not the rollback
					// succeeds.
					if (dravedorSession.existsTransaction())
						try {
							DravedorSession.ttsrollback();
						} catch (Throwable e) {
							log.warn("DravedorSession关闭异常", e);
						} finally {
							log.warn("关闭Session前，仍存在未提交事务！", new ERPException(
									handler.toString()));
						}
					try {
						ObjectContainer.getInstance(DravedorSessionFactory.class)
								.closeDravedorSession(dravedorSession);
					} catch (Throwable e) {
						log.error("关闭匿名登录GongqiSession错误", e);
					}
				}
				// The session id is removed only after the session is closed, after which the user
				// session for the stored data area is deregistered.
				ThreadLocalManager
						.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
				try {
					String dataAreaId = (String) ThreadLocalManager
							.getProperty(KEY_DataArea);
					UserSessionManager sessionManager = ObjectContainer
							.getInstance(UserSessionManager.class, dataAreaId);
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
			ThreadLocalManager.removeProperty(KEY_Anonymous);
			ThreadLocalManager.removeProperty(KEY_DataArea);
		}
	}
}
