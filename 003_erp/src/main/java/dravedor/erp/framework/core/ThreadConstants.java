package dravedor.erp.framework.core;

/**
 * 线程相关资源的关键字定义
 * 
 */
public final class ThreadConstants {

	/**
	 * 线程标识的关键字
	 */
	public static String DRAVEDOR_SESSION_ID = "Dravedor_ERP_Thread_Id";

	/**
	 * UserSession中的用户会话ID
	 */
	public static String USER_SESSION_ID = "Dravedor_ERP_Session_Id";

	/**
	 * UserSession会话
	 */
	public static String USER_SESSION = "Dravedor_ERP_Session";

	/**
	 * WebSocketContext会话
	 */
	public static String WEB_SOCKET_CONTEXT = "Dravedor_Web_Socket_Context";
}
