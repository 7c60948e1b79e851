/*
 * Wires the GOT model services into ObjectContainer and then brings them up. registerObjects binds
 * each service interface to a shared instance, or to an implementation class for sessions and
 * per-data-area managers, and adds a listener that builds data-area DAOs, which needs
 * DataAreaListenerManager to be registered already. init then registers command class names for
 * deserialization, installs the service and file-upload exception chains, initializes layers and
 * finally creates one DAO per data area, running every registered DataAreaListener for each new
 * one. registerObjects must run before init for GOT's own listener to take part.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistryImpl;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistryImpl;
import dravedor.erp.framework.core.CommandHelper;
import dravedor.erp.framework.core.LayerManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaListener;
import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionCallBack;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionHandlerChain;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.exception.ThrowERPExceptionToClientExceptionHandler;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.OpenFormArg;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.form.remote.OpenSubFormArg;
import dravedor.erp.gotmodel.gotnode.Dom4jEntityParser;
import dravedor.erp.gotmodel.gotnode.GOTEntityParser;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslatorImpl;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOTManagerImpl;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryWhereMethod;
import dravedor.erp.gotmodel.query.QueryWhereMethodImpl;
import dravedor.erp.gotmodel.services.AttachmentService;
import dravedor.erp.gotmodel.services.AttachmentServiceImpl;
import dravedor.erp.gotmodel.services.GOTService;
import dravedor.erp.gotmodel.services.GOTServiceImpl;
import dravedor.erp.gotmodel.services.JobService;
import dravedor.erp.gotmodel.services.JobServiceImpl;
import dravedor.erp.gotmodel.services.MixedService;
import dravedor.erp.gotmodel.services.MixedServiceImpl;
import dravedor.erp.gotmodel.services.UniversalViewService;
import dravedor.erp.gotmodel.services.UniversalViewServiceImpl;
import dravedor.erp.gotmodel.services.UserSettingService;
import dravedor.erp.gotmodel.services.UserSettingServiceImpl;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAO;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAOImpl;
import dravedor.erp.gotmodel.sqlquery.QueryConditionMethod;
import dravedor.erp.gotmodel.sqlquery.QueryConditionMethodImpl;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOStatelessSessionImpl;
import dravedor.erp.gotmodel.table.GOTDravedorSession;
import dravedor.erp.gotmodel.table.NumSeqManager;
import dravedor.erp.gotmodel.table.NumSeqManagerImpl;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;
import dravedor.erp.gotmodel.table.RecIdManagerForTmpImpl;
import dravedor.erp.gotmodel.util.OfficeService;
import dravedor.erp.gotmodel.util.OfficeServiceImpl;

import java.util.Collection;
import java.util.List;

/**
 * 初始化GOT管理相关的服务
 *
 */
public class GOTModelManager {

	/** 日志对象 */
	private static Logger log = Logger.getLogger(GOTModelManager.class);

	/**
	 * 注册GOT的各个对象之间的关系
	 */
	public static void registerObjects() {
		// Each registerInstance call binds one shared object to an interface, and later
		// getInstance calls for that interface, such as those in GOTHelper, receive it.
		ObjectContainer.registerInstance(
				GOTLocator.class, new LayeredGOTLocatorImpl());
		ObjectContainer.registerInstance(
				LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
		
		ObjectContainer.registerInstance(
				AttachmentService.class, new AttachmentServiceImpl());
		ObjectContainer.registerInstance(
				GOTService.class, new GOTServiceImpl());
		
		ObjectContainer.registerInstance(
				UserSettingService.class, new UserSettingServiceImpl());
		ObjectContainer.registerInstance(UserSetFormDAO.class, new UserSetFormDAOImpl());
		
		ObjectContainer.registerInstance(
				QueryWhereMethod.class, new QueryWhereMethodImpl());
		
		ObjectContainer.registerInstance(
				QueryConditionMethod.class, new QueryConditionMethodImpl());
		
		ObjectContainer.registerInstance(
				UniversalViewService.class, new UniversalViewServiceImpl());
		ObjectContainer.registerInstance(MixedService.class, new MixedServiceImpl());
		ObjectContainer.registerInstance(OfficeService.class, new OfficeServiceImpl());
		
		// DravedorSession is registered as a type mapped to GOTDravedorSession, not as a shared
		// instance.
		ObjectContainer.registerType(DravedorSession.class, GOTDravedorSession.class);
		
		ObjectContainer.registerInstance(JobService.class, new JobServiceImpl());

		ObjectContainer.registerInstance(GOTEntityParser.class, new Dom4jEntityParser());
		ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());
		ObjectContainer.registerInstance(GOTJSONTranslator.class, new GOTJSONTranslatorImpl());
		ObjectContainer.registerInstance(FormItemRegistry.class, new FormItemRegistryImpl());
		ObjectContainer.registerInstance(MenuRegistry.class, new MenuRegistryImpl());
		
		// 按账套登记RecIdManagerForTmp
		DataAreaObjectContainer.registerMultiDataAreaObjects(RecIdManagerForTmp.class, RecIdManagerForTmpImpl.class);
		// NumSeqManager is registered the same way as RecIdManagerForTmp, by implementation class
		// through the multi-data-area container rather than as one instance.
		DataAreaObjectContainer.registerMultiDataAreaObjects(NumSeqManager.class, NumSeqManagerImpl.class);
		
		// 监听账套事件，创建账套DAO对象。
		ObjectContainer.getInstance(DataAreaListenerManager.class).addListener(
				new DataAreaListenerForDAOImpl());
	}
	
	/**
	 * Runs class names, then exception policies, then layers, with DAO creation last; DAO creation
	 * needs DataAreaManager already registered to list the data areas.
	 */
	public static void init() {
		
		/*
		 * 注册CommandArg、CommandResult子类的反序列化时的className对应Class类型。
		 * 否则会报无法反序列化错误。
		 */
		addCommandClassType();
		
		log.info("注册服务层默认的异常处理策略");
		registerServiceDefaultExceptionPolicy();
		
		log.info("注册文件上传默认的异常处理策略");
		// The file-upload chain has the same logging and client steps but no
		// ExceptionMessageTranslationHandler, so its exceptions reach the client without database
		// message translation.
		registerFileUploadDefaultExceptionPolicy();
		
		// 初始化各图层
		ObjectContainer.getInstance(LayerManager.class).initLayers();
		
		// Also public on its own; data areas that already have a DAO are skipped, so a repeat call
		// does no repeat work.
		initDataAreaDAOs();
	}
	
	/**
	 * 注册CommandArg、CommandResult子类的反序列化时的className对应Class类型。
	 * 否则会报无法反序列化错误。
	 */
	private static void addCommandClassType() {
		// Each key is the className string expected in serialized command data and here equals the
		// class's simple name.
		CommandHelper.addClassType("FormDataSourceGroupArg", FormDataSourceGroupArg.class);
		CommandHelper.addClassType("FormDataSourceGroupResult", FormDataSourceGroupResult.class);
		
		CommandHelper.addClassType("CommandArg", CommandArg.class);
		CommandHelper.addClassType("CommandResult", CommandResult.class);
		
		CommandHelper.addClassType("QueryTable", QueryTable.class);
		CommandHelper.addClassType("OpenFormArg", OpenFormArg.class);
		CommandHelper.addClassType("OpenSubFormArg", OpenSubFormArg.class);
		CommandHelper.addClassType("OpenMainFormArg", OpenMainFormArg.class);
	}
	
	/**
	 * 注册服务层默认的异常处理策略
	 */
	private static void registerServiceDefaultExceptionPolicy()
	{
		// 新建异常处理链
		ExceptionHandlerChain handlerChain = new ExceptionHandlerChain();

		// 第1步：记录日志
		handlerChain.addHandler(
				new AlterLogLevelLogExceptionHandler());
		
		// 第2步：数据库异常消息翻译
		handlerChain.addHandler(
				new ExceptionMessageTranslationHandler());
		
		// 第3步：抛给客户端
		handlerChain.addHandler(
				new ThrowERPExceptionToClientExceptionHandler());
		
		// 将默认服务层的异常处理策略注册
		ExceptionPolicy.registerPolicy(ExceptionConstants.SERVICE_EXCEPTION_POLICY, handlerChain);
	}
	
	/**
	 * 注册文件上传默认的异常处理策略
	 */
	private static void registerFileUploadDefaultExceptionPolicy()
	{
		// 新建异常处理链
		ExceptionHandlerChain handlerChain = new ExceptionHandlerChain();

		// 第1步：记录日志
		handlerChain.addHandler(
				new AlterLogLevelLogExceptionHandler());
		
		// 第2步：异常处理成一个ERPException，返回给客户端
		handlerChain.addHandler(
				new ThrowERPExceptionToClientExceptionHandler());
		
		// 将默认的文件上传的异常处理策略注册
		ExceptionPolicy.registerPolicy(ExceptionConstants.FILE_UPLOAD_EXCEPTION_POLICY, handlerChain);
	}
	
	/**
	 * 初始化账套DAO对象
	 */
	public static void initDataAreaDAOs() {
		// Each data area is made current through the DataAreaSwitcher registered under the fixed
		// key string, and the same key is used to end it, so start and end reach the same
		// switcher.
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		for (DataArea dataArea : dataAreas) {
			// 注册当前账套
			ObjectContainer.getInstance(
					DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(
							dataArea.getName());
			
			// The finally block pairs every startUsingDataArea with endUsingDataArea even when DAO
			// creation or a listener throws; such an exception then ends the whole loop.
			try {
				// 初始化当前账套数据访问DAO对象，以便进行数据库访问保存操作
				DAO dao = ObjectContainer.getInstance(DAO.class, dataArea.getName());
			
				// An existing DAO means this data area was already set up, so neither a new DAO
				// nor the listeners run again.
				if (dao == null) {
					dao = new DAOStatelessSessionImpl(dataArea.getName());
					// Registered before the listeners run, so a listener that looks up DAO by this
					// data area's name gets this instance.
					ObjectContainer.registerInstance(DAO.class, dataArea.getName() ,dao);
				
					// 执行各账套监听的初始化逻辑
					List<DataAreaListener> listeners = ObjectContainer.getInstance(
							DataAreaListenerManager.class).getListeners();
					// The list includes the DataAreaListenerForDAOImpl added in registerObjects
					// when that ran earlier; null entries are skipped.
					for (int i = 0; i < listeners.size(); i++) {
						final DataAreaListener listener = listeners.get(i);
						// Final locals let the anonymous callback capture the listener and the
						// data area name.
						final String dataAreaToInit = dataArea.getName();
						if (listener != null) {
							log.info( String.format("执行%s账套监听%s的自定义初始化逻辑"
									, dataArea.getName() 
									, listener.getClass().getName()) );
						
							// Each listener runs in its own DravedorSessionTemplate call while this data
							// area is active.
							DravedorSessionTemplate.run(new DravedorSessionCallBack() {
								@Override
								public Object execute() {
									listener.onDataAreaIntialized(dataAreaToInit);
									// The callback's result is not used, so null is returned.
									return null;
								}
							});
						}
					}
				}
			} finally {
				// 注销当前账套
				ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(
						dataArea.getName());
			}
		}
	}
	
	/** 空方法 */
	public static void destroyModel() {
		
	}
}
