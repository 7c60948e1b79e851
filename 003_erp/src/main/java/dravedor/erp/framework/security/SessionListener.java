package dravedor.erp.framework.security;

/**
 * 会话监听器，登记在SessionListenerManager中。
 */
public interface SessionListener {
}
