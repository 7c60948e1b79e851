/*
 * One-method contract: request text in, response text out.
 */
package dravedor.erp.framework.web;

/**
 * 处理客户端的JSON调用请求，返回JSON应答。
 */
public interface ServiceController {

	String call(String request);
}
