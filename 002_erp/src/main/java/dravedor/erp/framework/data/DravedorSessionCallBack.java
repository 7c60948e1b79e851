/*
 * Unit of work run by the template; checked throwables from it end up wrapped in ERPException.
 */
package dravedor.erp.framework.data;

/**
 * 在DravedorSessionTemplate提供的DravedorSession中执行的逻辑。
 */
public interface DravedorSessionCallBack {

	Object execute() throws Throwable;
}
