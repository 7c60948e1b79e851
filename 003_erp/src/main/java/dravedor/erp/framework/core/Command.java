/*
 * Plain data carrier for one client call, filled from JSON or from XML by CommandHelper. It has
 * one method, which classifies the call by comparing the target class name and the method name.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.services.ClientLoggingService;
import dravedor.erp.framework.services.DataAreaService;
import dravedor.erp.framework.services.UserSessionService;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 客户端发来的一次调用：调用的类（classType、className）、实例、方法、参数类型及参数值、返回类型。
 * 公共字段即通信协议中的字段。
 */
public class Command {

	public String classType;

	public String className;

	public String instanceType;

	public String instanceId;

	public String methodName;

	public String returnType;

	public String requestUUID;

	public List<String> argType;

	public List<Object> argValue;

	/** 服务端直接指定的调用实例，不来自客户端 */
	@JSONField(serialize = false, deserialize = false)
	public Object instance;

	/**
	 * 由调用的服务及方法得出：ClientLoggingService.saveLog为客户端日志，DataAreaService.getDataAreas为
	 * 登录前获取账套列表，UserSessionService的login*为登录，其余为普通调用。
	 */
	public CommandType getCommandType() {
		// The checks run in order and the first match wins. Because each compares a constant name
		// to className, a null className falls through to Normal.
		if (ClientLoggingService.class.getName().equals(className) && "saveLog".equals(methodName))
			return CommandType.ClientLogging;
		if (DataAreaService.class.getName().equals(className) && "getDataAreas".equals(methodName))
			return CommandType.GetDataAreas;
		// This is a prefix match, so any method name beginning with login counts; a null
		// methodName is guarded against here.
		if (UserSessionService.class.getName().equals(className) && methodName != null && methodName.startsWith("login"))
			return CommandType.Login;
		return CommandType.Normal;
	}
}
