/*
 * Infers the caller's client type solely from whether an HTTP context is present on this call.
 */
package dravedor.erp.framework.core;

/**
 * 当前请求的上下文信息。
 */
public final class RequestContext {

	/**
	 * 经HTTP请求进入的调用来自H5客户端；不在HTTP请求中时客户端未知，返回null。
	 */
	public static ClientType getClientType() {
		return HttpContext.current() != null ? ClientType.H5 : null;
	}
}
