package dravedor.erp.framework.security;

/**
 * 用户会话的存放方式，由Config.xml的session-configuration/dravedor.framework.security.session.type指定。
 */
public enum SessionManagerType {
	/** 每个账套一个本机内存中的H5SessionManagerImpl */
	Local,
	/** 存放在Redis中 */
	Redis
}
