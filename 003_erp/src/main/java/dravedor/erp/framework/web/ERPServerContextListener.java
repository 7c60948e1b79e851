/*
 * Ties ERPServer's lifecycle to the servlet container: start receives the ServletContext when the
 * web app starts, and stop runs when the container destroys the context.
 */
package dravedor.erp.framework.web;

import dravedor.erp.framework.core.ERPServer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 在web.xml中声明的启动监听：Web应用启动时启动ERP服务器，停止时停止它。
 */
public class ERPServerContextListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		ERPServer.start(event.getServletContext());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		ERPServer.stop();
	}
}
