package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaListener;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOStatelessSessionImpl;

/**
 * 新建账套时创建并登记该账套的数据访问DAO对象（与GOTModelManager.initDataAreaDAOs对已有账套的处理相同），
 * 以便其它监听在账套初始化时即可进行数据库访问。
 */
public class DataAreaListenerForDAOImpl implements DataAreaListener {

	private static Logger log = Logger.getLogger(DataAreaListenerForDAOImpl.class);

	@Override
	public void onDataAreaCreated(String dataArea) {
		// onDataAreaCreated reaches every listener before any onDataAreaIntialized, so the DAO is
		// there for all initialization logic. A data area that already has one keeps it.
		if (ObjectContainer.getInstance(DAO.class, dataArea) == null) {
			log.info(String.format("创建%s账套的DAO对象", dataArea));
			ObjectContainer.registerInstance(DAO.class, dataArea, new DAOStatelessSessionImpl(dataArea));
		}
	}

	@Override
	public void onDataAreaIntialized(String dataArea) {
		// DAO已在账套创建时（或启动时的initDataAreaDAOs中）登记
	}
}
