/*
 * Prepares a newly created data area and then marks it Initialized; the initialization callback
 * does nothing.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 新账套创建时，按其配置文件建立该账套的基础设施，与DataAreaManagerImpl.initDataAreas对启动时各账套所做的相同：
 * Hibernate会话工厂、服务地址，并将账套标记为已初始化。之后的初始化（DravedorSessionTemplate）要用到该会话工厂。
 */
public class DataAreaListenerForBasicConfigImpl implements DataAreaListener {

	@Override
	public void onDataAreaCreated(String dataArea) {
		// A session factory is registered only when none exists for this name, so a repeated call
		// keeps the first factory.
		if (ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea) == null) {
			ObjectContainer.registerInstance(DravedorHibernateSessionFactory.class, dataArea,
					new DravedorHibernateSessionFactoryImpl(dataArea));
		}
		// getDataArea is asked for the new area by name, so the area must already be enabled in
		// the manager.
		DataArea da = ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataArea);
		// The URLs keep the "{baseURL}" placeholder; nothing here replaces it.
		da.setServiceURL("{baseURL}/DravedorERP");
		da.setMessageURL("{baseURL}/DravedorERP/messagebroker/streamingamf");
		da.setResourceURL("{baseURL}/DravedorERP/resource");
		da.setRunningStatus(DataAreaRunningStatus.Initialized);
	}

	@Override
	public void onDataAreaIntialized(String dataArea) {
	}
}
