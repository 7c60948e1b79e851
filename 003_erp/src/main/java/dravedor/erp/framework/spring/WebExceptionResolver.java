/*
 * Turns any exception thrown by a controller into a JSON error body written straight to the
 * response. When a user is logged in, it first forces back an open DravedorSession transaction. It
 * then stamps the UserSession with the current time and passes the exception to the service
 * exception policy. If the policy throws, that new exception is the one reported.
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

/* 
 * 功能：Controller发生异常，错误处理和返回
 */
public class WebExceptionResolver implements HandlerExceptionResolver
{
	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
	{
		SysDebugHelper.getInstance().webException(ex);
		if (UserSession.current() != null)
		{
			DravedorSession session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
			if (session != null && session.existsTransaction())
			{
				// A failed rollback is ignored, so the client still receives the error response.
				try
				{
					session.forceRollbackTransaction();
				}
				catch (Exception e)
				{
				}
			}
		}

		UserSession currentSession = UserSession.current();
		if (currentSession != null)
			currentSession.setLastCallSuffix(System.currentTimeMillis());
		
		try
		{
			ExceptionPolicy.handleException(ex, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
		}
		catch (Exception e)
		{
			// The policy may rethrow or translate the exception; what it throws, not the original,
			// decides the message sent.
			ex = e;
		}
		
		SysDebugHelper.getInstance().clientCallOut(ex);

		try
		{
			String jsonString = null;
			
			// Both branches send errcode 500; a fastjson JSONException only adds a prefix to
			// errmsg, giving {"errcode":500,"errmsg":"JSON处理异常：..."}.
			if(ex instanceof JSONException)
			{
				JSONObject json = new JSONObject();
				json.put("errcode", 500);
				json.put("errmsg", "JSON处理异常：" + ex.getLocalizedMessage());
				
				jsonString = json.toJSONString();
			}
			else
			{
				JSONObject json = new JSONObject();
				json.put("errcode", 500);
				json.put("errmsg", ex.getLocalizedMessage());
				
				jsonString = json.toJSONString();
			}

			response.setHeader("content-type", "text/json;charset=UTF-8");
			response.getOutputStream().write(jsonString.getBytes("UTF-8"));
		}
		catch (IOException e)
		{
			throw new RuntimeException(String.format("%s响应客户端异常消息错误", this.getClass().getSimpleName()), e);
		}
		// An empty ModelAndView tells Spring the exception is handled and no view is rendered, so
		// the bytes written above form the whole body.
		return new ModelAndView();
	}
}
