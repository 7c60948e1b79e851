/*
 * Four-way classification produced by Command.getCommandType, with Normal as the fallback.
 */
package dravedor.erp.framework.core;

/**
 * 命令的种类：客户端日志、登录前获取账套列表、登录，以及其余的普通服务调用。
 */
public enum CommandType {
	ClientLogging,
	GetDataAreas,
	Login,
	Normal,
}
