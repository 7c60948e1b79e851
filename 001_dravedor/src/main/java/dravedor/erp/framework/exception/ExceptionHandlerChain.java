/*
 * Ordered list of ExceptionHandlers run one after another, each receiving the previous handler's
 * returned exception.
 */
package dravedor.erp.framework.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * 异常处理类
 *
 */
public class ExceptionHandlerChain {
	private List<ExceptionHandler> handlers;
	
	public ExceptionHandlerChain() {
		handlers = new ArrayList<ExceptionHandler>();
	}
	
	public synchronized <T extends ExceptionHandler> void  addHandler(T handler) {
		handlers.add(handler);
	}
	
	public synchronized void clearHandlers() {
		handlers.clear();
	}
	
	/*package*/ synchronized Exception handleException(Exception exception) {
		// Synchronized with addHandler and clearHandlers so the list cannot change mid-run; a
		// handler that throws ends the run there.
		int size = handlers.size();
		Exception result = exception;
		for(int i=0; i<size; i++) {
			result = handlers.get(i).handleException(result);
		}
		
		return result;
	}
}
