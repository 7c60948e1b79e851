/*
 * Two-valued tag fixed in each UserSession at construction, recording how that session came to
 * exist.
 */
package dravedor.erp.framework.security;

/**
 * 用户会话的类型：用户登录产生的会话，或ServiceGuard为服务调用产生的会话。
 */
public enum SessionType {
	User,
	Service
}
