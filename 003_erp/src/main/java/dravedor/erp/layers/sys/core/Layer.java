/*
 * Registers the system layer's services in ObjectContainer and logs when the layer is initialized
 * or destroyed. registerObjects creates one implementation instance for each of the four service
 * interfaces and registers it under that interface. initialize and destroy do nothing but write an
 * info line.
 */
package dravedor.erp.layers.sys.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.AuthenticationManager;
import dravedor.erp.framework.security.AuthenticationManagerImpl;
import dravedor.erp.framework.security.UserDetailDAO;
import dravedor.erp.framework.security.UserDetailDAOImpl;
import dravedor.erp.framework.services.ClientLoggingService;
import dravedor.erp.framework.services.ClientLoggingServiceImpl;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.services.UserSessionServiceImpl;

/**
 * sys层的层类：系统层，层链的根，注册系统层提供的对象。
 */
public class Layer extends dravedor.erp.framework.core.Layer {

	/**
	 * One static logger shared by all instances, used only by initialize and destroy.
	 */
	private static Logger log = Logger.getLogger(Layer.class);

	@Override
	public void registerObjects() {
		// 用户登录：用户和密码在账套数据库的SysUser表中
		ObjectContainer.registerInstance(AuthenticationManager.class, new AuthenticationManagerImpl());
		ObjectContainer.registerInstance(UserDetailDAO.class, new UserDetailDAOImpl());
		ObjectContainer.registerInstance(UserSessionService.class, new UserSessionServiceImpl());
		ObjectContainer.registerInstance(ClientLoggingService.class, new ClientLoggingServiceImpl());
	}

	@Override
	public void initialize() {
		log.info("sys层初始化完成");
	}

	@Override
	public void destroy() {
		log.info("sys层已销毁");
	}
}
