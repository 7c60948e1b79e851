/*
 * Keeps the enabled data areas in a map that every method shares, guarded by the object's lock.
 * Each area is parsed from a config/dataArea/dataArea.<name>.xml file, and the map is filled
 * lazily by the first getDataAreas call. Construction registers a DataAreaSwitcher under a fixed
 * key. initDataAreas then switches into each area in turn, reusing or registering its Hibernate
 * session factory and setting its URLs. enableDataArea and disableDataArea change the map at run
 * time and publish events. The current area comes from the first user session found in any area,
 * or else from thread-local state. The map must be filled before enableDataArea, disableDataArea
 * or getDataArea is called.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.DataAreaActivatedEvent;
import dravedor.erp.framework.event.DataAreaDisabledEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataAreaManagerImpl implements DataAreaManager {
	/**
	 * Maps each name to its enabled area in insertion order. It stays null until the first scan,
	 * and then holds the areas that were not Disabled at scan time plus any enabled later.
	 */
	private Map<String, DataArea> dataAreas;
	
	private static Logger log = Logger.getLogger(DataAreaManagerImpl.class);
	
	public DataAreaManagerImpl(){
		// The switcher is registered under the same key that initDataAreas and DataAreaFactoryImpl
		// look up, so this manager must exist before either of them runs.
		ObjectContainer.registerInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF", new DataAreaSwitcherImpl("6F8618FF-8B86-D011-B52D-00C06FC868FF"));
	}
	
	@Override
	public void initDataAreas() {
		Collection<DataArea> dataAreas = this.getDataAreas();
		for(DataArea dataArea : dataAreas){
			// Each area stays switched in only during its setup. A failure while building its
			// session factory propagates and ends the loop, but the finally block still switches
			// the area out.
			ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataArea.getName());
			try {
				DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
				// A factory already registered under this area name is reused, so calling
				// initDataAreas again builds no second factory.
				if(sessionFactory == null){
					sessionFactory = new DravedorHibernateSessionFactoryImpl(dataArea.getName());
					ObjectContainer.registerInstance(DravedorHibernateSessionFactory.class, dataArea.getName(), sessionFactory);
				}
				dataArea.setServiceURL("{baseURL}/DravedorERP");
				dataArea.setMessageURL("{baseURL}/DravedorERP/messagebroker/streamingamf");
				dataArea.setResourceURL("{baseURL}/DravedorERP/resource");
				dataArea.setRunningStatus(DataAreaRunningStatus.Initialized);
			} finally {
				ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataArea.getName());
			}
		}
	}
	
	/**
	 * The first call scans the disk. values() is a live view of the cached map, so later enable
	 * and disable calls show up in a collection returned earlier.
	 */
	public synchronized Collection<DataArea> getDataAreas(){
		if(dataAreas == null){
			dataAreas = scanDataAreas(false);
		}
		return dataAreas.values();
	}

	/**
	 * A file counts only if splitting its name on dots gives exactly "dataArea", <name>, "xml".
	 * "dataArea.demo.xml" yields area "demo", while "demo.xml" or "dataArea.a.b.xml" is logged as
	 * invalid. Names not ending in .xml are skipped silently, and a missing folder gives an empty
	 * map.
	 */
	private synchronized Map<String, DataArea> scanDataAreas(boolean includeDisabled){
		Map<String, DataArea> map = new LinkedHashMap<String, DataArea>();
		log.info("开始检测系统中配置的账套列表");
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "config/dataArea");
		log.info("账套列表目录为：" + dataAreaBaseDir.getAbsolutePath());
		File[] dataAreaConfigFiles = dataAreaBaseDir.listFiles();
		for (File dataAreaConfigFile : dataAreaConfigFiles == null ? new File[0] : dataAreaConfigFiles) {
			String filename = dataAreaConfigFile.getName();
			if (filename.endsWith(".xml")) {
				String[] filenameSections = filename.split("\\.");
				if (filenameSections.length == 3 && filenameSections[0].equals("dataArea") && filenameSections[2].equals("xml")) {
					log.info(String.format("检测到账套：%s", filenameSections[1]));
					DataArea dataArea = new DataArea(filenameSections[1], dataAreaConfigFile);
					if(includeDisabled){
						map.put(filenameSections[1], dataArea);
					}
					else if(dataArea.getMgtStatus() != DataAreaMgtStatus.Disabled){
						map.put(filenameSections[1], dataArea);
					}
				} else {
					log.warn(String.format("检测到非法的账套数据库配置文件：%s", filename));
				}
			}
		}
		return map;
	}

	/**
	 * Unlike the scan, this loads a single area by name without checking its status, and returns
	 * null when the file is absent.
	 */
	private synchronized DataArea loadDataArea(String dataArea) {
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "config/dataArea");
		File dataAreaConfigFile = new File(dataAreaBaseDir, String.format("dataArea.%s.xml", dataArea));
		if (dataAreaConfigFile.exists()){
			log.info(String.format("从%s配置文件加载账套", dataAreaConfigFile.getName()));
			return new DataArea(dataArea, dataAreaConfigFile);
		}
		else{
			log.warn(String.format("%s账套配置文件不存在，无法加载账套", dataAreaConfigFile.getName()));
			return null;
		}
	}
	
	@Override
	public String getCurrentDataArea() {
		// The first session found wins, and its "Dravedor_ERP_Data_Area" property names the area.
		// Without a session, the thread-local session id is used as the key of a second
		// thread-local lookup.
		UserSession userSession = this.getCurrentUserSession();
		if(userSession != null){
			return (String)userSession.getProperty("Dravedor_ERP_Data_Area");
		}
		return (String)ThreadLocalManager.getProperty((String)ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID));
	}
	
	/**
	 * 读取config/DataArea.xml中general-configuration的dravedor.framework.data.default_data_area。
	 */
	@Override
	public String getDefaultDataArea() {
		File dataAreaConfigFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "config/DataArea.xml");
		return ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(dataAreaConfigFile)
				.getSection("general-configuration").getProperty("dravedor.framework.data.default_data_area");
	}
	
	private UserSession getCurrentUserSession(){
		// Before the first scan, no session manager is consulted. The data areas are copied under
		// the lock, and the session managers are asked outside it.
		Collection<DataArea> dataAreaList;
		synchronized (this) {
			if(dataAreas == null){
				return null;
			}
			dataAreaList = new ArrayList<DataArea>(dataAreas.values());
		}
		for(DataArea dataArea : dataAreaList){
			UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea.getName());
			if(sessionManager != null){
				UserSession userSession = sessionManager.getCurrentSession();
				if(userSession != null){
					return userSession;
				}
			}
		}
		return null;
	}

	@Override
	public synchronized DataArea getDataArea(String name) {
		// This throws rather than returning null before the first scan; after that, an unknown
		// name returns null.
		if(dataAreas == null){
			throw new ERPException(ERPExceptionType.WARN, "账套尚未初始化，无法获取指定的账套！");
		}
		return dataAreas.get(name);
	}

	@Override
	public synchronized void disableDataArea(String dataArea) {
		log.info(String.format("检查%s账套是否满足禁用的前提条件", dataArea));
		// getCurrentDataArea re-enters this object's lock through getCurrentUserSession, which
		// works because Java locks are reentrant.
		if(dataArea.equals(this.getCurrentDataArea())){
			throw new ERPException(ERPExceptionType.WARN, String.format("待禁用的账套%s是当前正在使用的账套，不能在当前账套禁用自身，以免引起数据不一致性！", dataArea));
		}
		if(!dataAreas.containsKey(dataArea)){
			throw new ERPException(ERPExceptionType.WARN, String.format("待禁用的账套%s并不在已启用的账套列表中，不能禁用无效的账套！", dataArea));
		}
		//禁用该账套
		log.info(String.format("禁用%s账套", dataArea));
		DataArea da = this.getDataArea(dataArea);
		// The event is published while the area is still in the map and before its status is set
		// to Disabled.
		ApplicationEventHelper.publishEvent(new DataAreaDisabledEvent(dataArea));
		da.setMgtStatus(DataAreaMgtStatus.Disabled);
		log.info(String.format("将禁用的%s账套从当前已启用的账套列表中移除", dataArea));
		if(dataAreas.containsKey(dataArea)){
			dataAreas.remove(dataArea);
		}
	}
	
	@Override
	public synchronized void enableDataArea(String dataArea) {
		log.info(String.format("检查%s账套是否满足启用的前提条件", dataArea));
		// Rejects re-enabling the current area and any name already in the map, so enabling the
		// same name twice throws.
		if(dataArea.equals(this.getCurrentDataArea())){
			throw new ERPException(ERPExceptionType.ERROR, String.format("待启用的账套%s是当前正在使用的账套，不能重复启用！", dataArea));
		}
		if(dataAreas.containsKey(dataArea)){
			throw new ERPException(ERPExceptionType.ERROR, String.format("待启用的账套%s已经是启用状态，不能重复启用！", dataArea));
		}
		log.info(String.format("加载账套的配置文件，准备启用%s账套", dataArea));
		// The area is rebuilt from its file, and the activated event is published only after the
		// area is in the map.
		DataArea dataAreaToActivate = this.loadDataArea(dataArea);
		if(dataAreaToActivate != null){
			//启用该账套
			log.info(String.format("启用%s账套", dataArea));
			dataAreaToActivate.setMgtStatus(DataAreaMgtStatus.Active);
			log.info(String.format("将启用的%s账套加入当前已启用的账套列表", dataArea));
			dataAreas.put(dataArea, dataAreaToActivate);
			ApplicationEventHelper.publishEvent(new DataAreaActivatedEvent(dataArea));
		}
		else{
			throw new ERPException(ERPExceptionType.ERROR, String.format("加载%s账套失败，无法启用该账套", dataArea));
		}
	}
	
	/**
	 * Rescans the disk on every call, includes disabled areas, and leaves the cached map
	 * untouched.
	 */
	public Collection<DataArea> getDataAreasFromConfig(){
		return this.scanDataAreas(true).values();
	}

}
