/*
 * Contract the session template relies on to create, look up and close a thread's session.
 */
package dravedor.erp.framework.data;

/**
 * 创建、获取和关闭当前线程的DravedorSession。
 */
public interface DravedorSessionFactory {

	DravedorSession getCurrentDravedorSession();

	DravedorSession newDravedorSession();

	void closeDravedorSession(DravedorSession dravedorSession);
}
