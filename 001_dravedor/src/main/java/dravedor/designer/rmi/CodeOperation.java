package dravedor.designer.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * 设计器通过RMI（rmi://host:port/code）调用Eclipse插件的代码操作
 */
public interface CodeOperation extends Remote {

	/**
	 * 在Eclipse中打开分层项目里的Java类，定位到指定方法（methodName为空时打开类）
	 * @param className 类的全名，例如dravedor.erp.layers.sys.tables.Customer
	 * @param methodName 方法名
	 * @return 找到并打开返回true，找不到返回false
	 */
	boolean openCode(String className, String methodName) throws RemoteException;
}
