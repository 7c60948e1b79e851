/*
 * Thread-confined holder of the current request and response, reachable statically through a
 * ThreadLocal. bind and unbind must bracket each request on the same thread; otherwise a pooled
 * thread keeps the previous context.
 */
package dravedor.erp.framework.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 当前线程正在处理的HTTP请求；由Web过滤器在请求开始时绑定、结束时解除。
 */
public final class HttpContext {

	private static final ThreadLocal<HttpContext> current = new ThreadLocal<HttpContext>();

	private final HttpServletRequest request;

	private final HttpServletResponse response;

	private HttpContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * 当前线程的HTTP上下文；不在HTTP请求中时为null。
	 */
	public static HttpContext current() {
		return current.get();
	}

	/**
	 * Replaces any context already bound on this thread.
	 */
	public static void bind(HttpServletRequest request, HttpServletResponse response) {
		current.set(new HttpContext(request, response));
	}

	public static void unbind() {
		// remove, rather than setting null, also drops this thread's entry from the ThreadLocal.
		current.remove();
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * 请求已有的HttpSession，没有时为null（不新建）。
	 */
	public HttpSession getSession() {
		return request.getSession(false);
	}
}
