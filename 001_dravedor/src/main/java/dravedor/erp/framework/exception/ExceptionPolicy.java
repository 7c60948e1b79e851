/*
 * Static registry mapping policy names to ExceptionHandlerChains; handleException runs the chain
 * registered under the given name.
 */
package dravedor.erp.framework.exception;

import dravedor.erp.framework.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public final class ExceptionPolicy {
	private static Map<String, ExceptionHandlerChain> handlerChains;
	private static Logger log = Logger.getLogger(ExceptionPolicy.class);
	static {
		handlerChains = new HashMap<String, ExceptionHandlerChain>();

	}
	
	public static void registerPolicy(String policyName, ExceptionHandlerChain handlerChain) {
		handlerChains.put(policyName, handlerChain);
	}
	
	public static void handleException(Exception exceptionToHandle, String policyName) {
		// An unknown policy name is logged and thrown as a WARN ERPException in place of the
		// original exception.
		if (!handlerChains.containsKey(policyName)) {
		    ERPException ex = new ERPException(ERPExceptionType.WARN, String.format("找不到名称为%s的异常处理策略", policyName));
		    log.error(ex);
            throw ex;
		}
		// The chain's returned exception is discarded; only a handler that throws reaches the
		// caller.
		handlerChains.get(policyName).handleException(exceptionToHandle);
	}
}
