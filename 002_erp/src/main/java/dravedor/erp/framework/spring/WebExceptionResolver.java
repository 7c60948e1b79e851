/*
 * Turns any exception from a Spring MVC handler into a JSON error body with errcode 500. It first
 * logs the exception, rolls back an open transaction for a logged-in user and stamps the session's
 * last call time. It then runs the exception through the service exception policy before writing
 * the reply.
 */
package dravedor.erp.framework.spring;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SysDebugHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

public class WebExceptionResolver implements HandlerExceptionResolver {

	public ModelAndView resolveException(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception e) {
		SysDebugHelper.getInstance().webException(e);
		// The rollback check only runs when a user session exists on the thread.
		if (UserSession.current() != null) {
			DravedorSession session = ObjectContainer.getInstance(
					DravedorSessionFactory.class).getCurrentDravedorSession();
			if (session != null)
				if (session.existsTransaction())
					try {
						DravedorSession.ttsrollback();
					} catch (Exception ex) {
						// ttsrollback throws even after it rolled back; a transaction still open means it failed
						if (session.existsTransaction())
							SysDebugHelper.getInstance().webException(ex);
					}
		}
		UserSession currentSession = UserSession.current();
		if (currentSession != null)
			currentSession.setLastCallSuffix(System.currentTimeMillis());
		try {
			// If the policy throws, the thrown exception replaces the original, so its message is
			// the one the client sees.
			ExceptionPolicy.handleException(e,
					ExceptionConstants.SERVICE_EXCEPTION_POLICY);
		} catch (Exception ex) {
			e = ex;
		}
		SysDebugHelper.getInstance().clientCallOut(e);
		try {
			String result = null;
			// JSON parsing errors get a prefixed message; every other exception uses its localized
			// message as is.
			if (e instanceof JSONException) {
				JSONObject json = new JSONObject();
				json.put("errcode", 500);
				json.put("errmsg", new StringBuilder("JSON处理异常：").append(
						e.getLocalizedMessage()).toString());
				result = json.toJSONString();
			} else {
				JSONObject json = new JSONObject();
				json.put("errcode", 500);
				json.put("errmsg", e.getLocalizedMessage());
				result = json.toJSONString();
			}
			response.setHeader("content-type", "text/json;charset=UTF-8");
			// The body is written straight to the response stream, so a write failure can only be
			// rethrown unchecked.
			response.getOutputStream().write(result.getBytes("UTF-8"));
		} catch (IOException ex) {
			throw new RuntimeException(String.format(
					"%s响应客户端异常消息错误", new Object[] { getClass()
							.getSimpleName() }), ex);
		}
		// An empty ModelAndView tells Spring the exception is handled and no view should be
		// rendered.
		return new ModelAndView();
	}
}
