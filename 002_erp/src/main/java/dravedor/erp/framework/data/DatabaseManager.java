/*
 * Static startup and shutdown hooks. Startup asks the container's data area manager to initialise
 * every data area. Shutdown looks up each area's Hibernate session factory by the area's name and
 * closes the ones that exist.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 数据库的启停：启动时初始化各账套（建立各自的Hibernate会话工厂），停止时关闭这些会话工厂。
 */
public class DatabaseManager {

	public static void contextInitialized() {
		ObjectContainer.getInstance(DataAreaManager.class).initDataAreas();
	}

	public static void contextDestroyed() {
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			// 启动后才启用的账套没有会话工厂
			DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			if (sessionFactory != null) {
				sessionFactory.close();
			}
		}
	}
}
