/*
 * Registers the GOT model's services and types in the object container at startup, then prepares
 * commands, exception policies, layers and per-data-area DAOs. registerObjects binds interfaces to
 * implementations, adds a DAO listener to the data-area listener manager and loads extensions
 * last. init then registers command class names, builds two exception handler chains, initializes
 * layers and creates DAOs. initDataAreaDAOs looks up DataAreaManager, DataAreaSwitcher and DAO
 * entries in the container, so those must be registered before it runs.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.CommandHelper;
import dravedor.erp.framework.core.LayerManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ObjectContainerExtensionLoader;
import dravedor.erp.framework.core.SolutionLoader;
import dravedor.erp.framework.core.SolutionLoaderImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoader;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoaderImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionManagerImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginLibraryLoader;
import dravedor.erp.framework.core.plugin.SolutionPluginLibraryLoaderImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginManager;
import dravedor.erp.framework.core.plugin.SolutionPluginManagerImpl;
import dravedor.erp.framework.core.solution.SolutionLibraryLoader;
import dravedor.erp.framework.core.solution.SolutionLibraryLoaderImpl;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.core.solution.SolutionManagerImpl;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionCallBack;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.DataAreaIntializedEvent;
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
import dravedor.erp.gotmodel.services.UniversalViewService;
import dravedor.erp.gotmodel.services.UniversalViewServiceImpl;
import dravedor.erp.gotmodel.services.UserSettingService;
import dravedor.erp.gotmodel.services.UserSettingServiceImpl;
import dravedor.erp.gotmodel.sqlquery.QueryConditionMethod;
import dravedor.erp.gotmodel.sqlquery.QueryConditionMethodImpl;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOStatelessSessionImpl;
import dravedor.erp.gotmodel.table.GOTDravedorSession;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;
import dravedor.erp.gotmodel.table.RecIdManagerForTmpImpl;

import java.util.Collection;

public class GOTModelManager
{
	/**
	 * Static logger that init uses to log each exception-policy registration step.
	 */
	private static Logger log = Logger.getLogger( GOTModelManager.class );

	// 注册模型对象
	public static void registerObjects()
	{
		// Each registerInstance call binds an interface to one object created here, so every
		// lookup of that interface gets that same object and its state.
		ObjectContainer.registerInstance( GOTLocator.class, new LayeredGOTLocatorImpl() );

		ObjectContainer.registerInstance( LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl() );

		ObjectContainer.registerInstance( AttachmentService.class, new AttachmentServiceImpl() );
		ObjectContainer.registerInstance( GOTService.class, new GOTServiceImpl() );
		ObjectContainer.registerInstance( UserSettingService.class, new UserSettingServiceImpl() );
		ObjectContainer.registerInstance( QueryWhereMethod.class, new QueryWhereMethodImpl() );
		ObjectContainer.registerInstance( QueryConditionMethod.class, new QueryConditionMethodImpl() );
		ObjectContainer.registerInstance( UniversalViewService.class, new UniversalViewServiceImpl() );

		ObjectContainer.registerInstance( SolutionLoader.class, new SolutionLoaderImpl() );
		ObjectContainer.registerInstance( SolutionLibraryLoader.class, new SolutionLibraryLoaderImpl() );
		ObjectContainer.registerInstance( SolutionManager.class, new SolutionManagerImpl() );

		ObjectContainer.registerInstance( SolutionPluginLibraryLoader.class, new SolutionPluginLibraryLoaderImpl() );
		ObjectContainer.registerInstance( SolutionPluginManager.class, new SolutionPluginManagerImpl() );

		ObjectContainer.registerInstance( SolutionExtensionLibraryLoader.class, new SolutionExtensionLibraryLoaderImpl() );
		ObjectContainer.registerInstance( SolutionExtensionManager.class, new SolutionExtensionManagerImpl() );

		// DravedorSession is mapped to a class rather than to one prebuilt instance, unlike the
		// services around it.
		ObjectContainer.registerType( DravedorSession.class, GOTDravedorSession.class );
		ObjectContainer.registerInstance( JobService.class, new JobServiceImpl() );

		ObjectContainer.registerInstance( GOTEntityParser.class, new Dom4jEntityParser() );
		ObjectContainer.registerInstance( GOTManager.class, new GOTManagerImpl() );
		ObjectContainer.registerInstance( GOTJSONTranslator.class, new GOTJSONTranslatorImpl() );

		// RecIdManagerForTmp is registered as an implementation class through
		// DataAreaObjectContainer, not as a prebuilt instance.
		DataAreaObjectContainer.registerMultiDataAreaObjects( RecIdManagerForTmp.class, RecIdManagerForTmpImpl.class );

		// This method does not register DataAreaListenerManager, so it must already be in the
		// container or this lookup has nothing to add the listener to.
		ObjectContainer.getInstance( DataAreaListenerManager.class ).addListener( new DataAreaListenerForDAOImpl() );

		// Extensions are loaded only after every default binding above is in place.
		ObjectContainerExtensionLoader.loadGOTModelExtensions();
	}

	/**
	 * Runs the startup steps in a fixed order: command class names, then the service and
	 * file-upload exception policies, then layer initialization, then DAO creation for each data
	 * area.
	 */
	public static void init()
	{
		addCommandClassType();

		log.info( "注册服务层默认的异常处理策略" );
		registerServiceDefaultExceptionPolicy();

		log.info( "注册文件上传默认的异常处理策略" );
		registerFileUploadDefaultExceptionPolicy();

		// initLayers runs before initDataAreaDAOs, so layer setup is already done when
		// DataAreaIntializedEvent is published.
		ObjectContainer.getInstance( LayerManager.class ).initLayers();
		initDataAreaDAOs();
	}

	/**
	 * Registers eight string keys with CommandHelper, each equal to the simple name of the class
	 * it maps to.
	 */
	private static void addCommandClassType()
	{
		CommandHelper.addClassType( "FormDataSourceGroupArg", FormDataSourceGroupArg.class );
		CommandHelper.addClassType( "FormDataSourceGroupResult", FormDataSourceGroupResult.class );
		CommandHelper.addClassType( "CommandArg", CommandArg.class );
		CommandHelper.addClassType( "CommandResult", CommandResult.class );
		CommandHelper.addClassType( "QueryTable", QueryTable.class );
		CommandHelper.addClassType( "OpenFormArg", OpenFormArg.class );
		CommandHelper.addClassType( "OpenSubFormArg", OpenSubFormArg.class );
		CommandHelper.addClassType( "OpenMainFormArg", OpenMainFormArg.class );
	}

	// 注册业务层异常
	private static void registerServiceDefaultExceptionPolicy()
	{
		// Handlers are added in this order: log-level handler, message translation, then rethrow
		// to the client. The chain is registered under the service policy key.
		ExceptionHandlerChain handlerChain = new ExceptionHandlerChain();
		handlerChain.addHandler( new AlterLogLevelLogExceptionHandler() );
		handlerChain.addHandler( new ExceptionMessageTranslationHandler() );
		handlerChain.addHandler( new ThrowERPExceptionToClientExceptionHandler() );
		ExceptionPolicy.registerPolicy( ExceptionConstants.SERVICE_EXCEPTION_POLICY, handlerChain );
	}

	// 注册文件上传异常
	private static void registerFileUploadDefaultExceptionPolicy()
	{
		// Same chain as the service policy without ExceptionMessageTranslationHandler, registered
		// under the file-upload key.
		ExceptionHandlerChain handlerChain = new ExceptionHandlerChain();
		handlerChain.addHandler( new AlterLogLevelLogExceptionHandler() );
		handlerChain.addHandler( new ThrowERPExceptionToClientExceptionHandler() );
		ExceptionPolicy.registerPolicy( ExceptionConstants.FILE_UPLOAD_EXCEPTION_POLICY, handlerChain );
	}

	/**
	 * For each data area, switches into it, then creates and registers a DAOStatelessSessionImpl
	 * under the area's name only if no DAO is registered for that name yet.
	 * DataAreaIntializedEvent is published only for newly created DAOs. Example: with areas A and
	 * B and a DAO already registered for A, only B gets a new DAO and an event. A repeat call
	 * creates nothing and publishes nothing.
	 */
	public static void initDataAreaDAOs()
	{
		Collection<DataArea> dataAreas = ObjectContainer.getInstance( DataAreaManager.class ).getDataAreas();
		for ( DataArea dataArea : dataAreas )
		{
			// The switcher is looked up by a fixed key; the matching endUsingDataArea call uses
			// the same key.
			ObjectContainer.getInstance( DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF" )
					.startUsingDataArea( dataArea.getName() );
			// The finally block makes endUsingDataArea run even when the DAO lookup, DAO creation
			// or event publishing throws, so each start is paired with an end.
			try
			{

			DAO dao = ObjectContainer.getInstance( DAO.class, dataArea.getName() );
			if ( dao == null )
			{
				dao = new DAOStatelessSessionImpl( dataArea.getName() );
				// The DAO is registered before the event is published, so listeners that look it
				// up by this area name find it.
				ObjectContainer.registerInstance( DAO.class, dataArea.getName(), dao );

				// The anonymous callback below captures this local, which must be final or
				// effectively final.
				final String dataAreaToInit = dataArea.getName();
				// DataAreaIntializedEvent is published inside a DravedorSessionTemplate run, once
				// per newly created DAO.
				DravedorSessionTemplate.run( new DravedorSessionCallBack()
				{

					@Override
					public Object execute()
					{

						// The callback returns null; the value returned by
						// DravedorSessionTemplate.run is not used here.
						ApplicationEventHelper.publishEvent( new DataAreaIntializedEvent( dataAreaToInit ) );

						return null;
					}
				} );

			}

			}
			finally
			{
				// This ends the area started at the top of this loop iteration before the next
				// area is switched in.
				ObjectContainer.getInstance( DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF" ).endUsingDataArea( dataArea.getName() );
			}
		}
	}

	public static void destroyModel()
	{

	}
}
