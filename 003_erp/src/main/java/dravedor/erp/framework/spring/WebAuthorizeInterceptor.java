/*
 * Guards Spring controller methods before they run and, for anonymous access, builds and later
 * tears down a per-request session. preHandle passes each HandlerMethod to validateAuthorize,
 * which reads the Authorize annotation. Without the annotation, or with the Authenticated policy,
 * a missing UserSession is refused unless the framework runs in debug mode. With the Anonymous
 * policy and no login, it sets up a session for the data area named in the request and marks that
 * in thread-local properties, which afterCompletion reads to roll back, close and remove what was
 * set up before clearing the marks.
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

/*
 * 身份验证安全拦截器
 */
public class WebAuthorizeInterceptor extends HandlerInterceptorAdapter
{
	private Logger log = Logger.getLogger(WebAuthorizeInterceptor.class);
	
	/**
	 * Thread-local key flagging that the current request runs under a session built by the
	 * Anonymous branch; afterCompletion only cleans up when it is true.
	 */
	public static final String KEY_Anonymous = WebAuthorizeInterceptor.class.getName() + "#Anonymous";
	
	/**
	 * Thread-local key holding the data area id chosen for an anonymous request; afterCompletion
	 * needs it to find that data area's UserSessionManager.
	 */
	public static final String KEY_DataArea = WebAuthorizeInterceptor.class.getName() + "Dataarea";

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception
	{
		if (handler instanceof HandlerMethod)
		{
			final HandlerMethod handlerMethod = (HandlerMethod) handler;
			validateAuthorize(request, handlerMethod);
		}
		// Always lets the request through: refusal happens only through the ERPException thrown
		// from validateAuthorize, and handlers that are not HandlerMethod instances are not
		// checked at all.
		return true;
	}

	private void validateAuthorize(final HttpServletRequest request, final HandlerMethod handlerMethod)
	{
		final Authorize authorizeAnnotation = handlerMethod.getMethodAnnotation(Authorize.class);
		if (authorizeAnnotation == null)
		{
			if (UserSession.current() == null && !FrameworkEnvironment.isDebug())
				throw new ERPException("拒绝访问：接口要求完成登录验证，当前未登录或登录已过期");
			return;
		}

		final AuthorizePolicy authorizePolicy = authorizeAnnotation.policy();
		
		switch (authorizePolicy)
		{
		case Anonymous:
			// A caller who is already logged in keeps their own session, so nothing is created or
			// flagged for cleanup.
			if (UserSession.current() != null)
				break;

			String dataAreaParamKey = "_dataarea";
			// The header wins over the request parameter, e.g. header _dataarea=A with
			// ?_dataarea=B uses A; the id must also be known to DataAreaManager or access is
			// refused.
			String dataAreaId = request.getHeader(dataAreaParamKey);
			if (StringUtils.isBlank(dataAreaId)) // 本人验证、匿名方式时可通过Parameter指定数据区，
				dataAreaId = request.getParameter(dataAreaParamKey);

			DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
			if (StringUtils.isBlank(dataAreaId) || dataAreaManager.getDataArea(dataAreaId) == null)
				throw new ERPException(String.format("拒绝访问：匿名登录接口缺少账套信息，通过参数%s携带账套信息", dataAreaParamKey));

			String userId = authorizeAnnotation.userId(); // 本人验证、匿名方式时可通过注解指定匿名用户
			if (StringUtils.isBlank(userId))
				userId = "anonymous";

			// With no userId on the annotation this yields the service id service_anonymous.
			String serviceId = "service_" + userId;
			try
			{
				ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
				ServiceGuard.ensureFrameworkPolicy(serviceId, dataAreaId); // 创建一个临时的GongqiSession、UserSession

				ObjectContainer.getInstance(DravedorSessionFactory.class).newDravedorSession();
				// The flags are set only after every setup step succeeded, so afterCompletion
				// never cleans up a half-built session; the catch block below handles that case.
				ThreadLocalManager.setProperty(KEY_Anonymous, true);
				ThreadLocalManager.setProperty(KEY_DataArea, dataAreaId);
				
				break;
			}
			catch(Throwable e)
			{
				//发现异常后，销毁环境变量
				ThreadLocalManager.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);

				// Undoes partial setup by removing the current UserSession from this data area's
				// manager, then rethrows the original error.
				UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataAreaId);
				if(sessionManager != null)
				{
					UserSession session= UserSession.current();
					sessionManager.removeSession(session);
				}

				throw e;
			}
		// After the check this falls through to default, so in debug mode an unauthenticated call
		// is allowed.
		case Authenticated:
			if (UserSession.current() == null && !FrameworkEnvironment.isDebug())
				throw new ERPException("拒绝访问：接口要求完成登录验证，当前未登录或登录已过期");

		default:
			break;
		}
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception
	{
		try
		{
			Object anonymous = ThreadLocalManager.getProperty(KEY_Anonymous);
			if(anonymous != null && (boolean) anonymous)
			{
				DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
				if(dravedorSession != null)
				{
					// An open transaction is forced back, and a warning naming the handler is
					// logged whether or not the rollback itself failed.
					if(dravedorSession.existsTransaction())
					{
						try
						{
							dravedorSession.forceRollbackTransaction();
						}
						catch (Throwable e)
						{
							log.warn("DravedorSession关闭异常", e);
						}
						finally
						{
							log.warn("关闭Session前，仍存在未提交事务！", new ERPException(handler.toString()));
						}
					}
					
					try
					{
						ObjectContainer.getInstance(DravedorSessionFactory.class).closeDravedorSession(dravedorSession);
					}
					catch (Throwable e)
					{
						log.error("关闭匿名登录GongqiSession错误", e);
					}
				}
				
				//UserSession
				ThreadLocalManager.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
				
				// Each cleanup step has its own catch, so a failure closing the DravedorSession
				// still lets the UserSession be removed, and neither error escapes.
				try
				{
					String dataAreaId = (String) ThreadLocalManager.getProperty(KEY_DataArea);
					UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataAreaId);
					if (sessionManager != null)
					{
						UserSession session= UserSession.current();
						if(session != null)
							sessionManager.removeSession(session);
					}
				}
				catch (Throwable e)
				{
					log.error("注销匿名登录UserSession错误", e);
				}
			}
		}
		finally
		{
			// Runs even when cleanup above threw, so the flag and data area are always cleared.
			ThreadLocalManager.removeProperty(KEY_Anonymous);
			ThreadLocalManager.removeProperty(KEY_DataArea);
		}
	}
}
