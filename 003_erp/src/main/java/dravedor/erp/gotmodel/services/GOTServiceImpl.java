/*
 * Implements GOTService as a thin layer over shared singletons. Each call fetches GOTManager,
 * SolutionDefinitionManager or FormLoadService from ObjectContainer, or hands off to
 * DravedorFormLookupHelper and DravedorReport, and keeps no per-call state of its own. The only
 * shared state is the static lock held while the whole model is reinitialized. Errors reach the
 * caller as ERPException.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.ClientType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.RequestContext;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.formlookup.DravedorFormLookupHelper;
import dravedor.erp.gotmodel.form.load.FormWholeObject;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.report.DravedorReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 服务定义
public class GOTServiceImpl implements GOTService
{
	@Override
	public byte[] getGOT()
	{
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		return gotManager.getGOTJSONByte();
	}
	
	/**
	 * Static, so every instance of this class shares one lock; reInitGOT is the only method here
	 * that synchronizes on it, so concurrent global reinitializations run one at a time.
	 */
	private static Object syncObject = new Object();
	
	@Override
	public byte[] reInitGOT(boolean resetHibernate)
	{
		// The global reinitialization runs before the client-type check, so a non-H5 caller still
		// triggers it and then receives an ERPException; an H5 caller gets null back, not the
		// model bytes.
		synchronized (syncObject)
		{
			GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
			gotManager.reInitializeGlobal();
			
			ClientType clientType = RequestContext.getClientType();
			if (clientType != ClientType.H5)
			{
				throw new ERPException("目前对于H5以外的模式，不支持");
			}
		}
		return null;
	}
	
	@Override
	public List<String> getInitSolutions()
	{
		List<String> solutions = new ArrayList<String>();
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		List<SolutionDefinition> solutionDefinitions = solutionDefinitionManager.getSolutions();
		for (SolutionDefinition solutionDefinition : solutionDefinitions)
		{
			// When a solution has an extension, the extension's deployment mode decides and the
			// solution's own mode is ignored; a solution is listed only when the deciding mode is
			// Source.
			if (extensionDefinitionManager.solutionExtensionExists(solutionDefinition.getSolutionName()))
			{
				SolutionExtensionDefinition extensionDefinition = extensionDefinitionManager.getSolutionExtension(solutionDefinition.getSolutionName());
				if (extensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)
					solutions.add(solutionDefinition.getSolutionName());
			}
			else
			{
				if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source)
					solutions.add(solutionDefinition.getSolutionName());
			}
		}
		return solutions;
	}

	@Override
	public void reInitSolution(String solutionName)
	{
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		gotManager.reInitializeSolution(solutionName);
	}
	
	@Override
	public boolean reInitForm(String formId)
	{
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		gotManager.reInitializeForm(formId);
		return true;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Relation1N> getAllRelations()
	{
		// Relations come from the global cache keyed by GOTManager and Relation1N; a null entry
		// means nothing was cached and is reported as an error, not as an empty list.
		List<Relation1N> relations = (List<Relation1N>)CacheHelper.getGlobalCache(GOTManager.class, Relation1N.class);
		if (relations == null)
		{
			throw new ERPException(ERPExceptionType.ERROR, "获取Relation1N错误");
		}
		return relations;
	}
	
	@Override
	public String getFormByName(String formName)
	{
		// Null is rejected with a WARN-level ERPException before GOTManager is consulted; the
		// form's XML definition is returned as a string.
		if (formName == null)
			throw new ERPException(ERPExceptionType.WARN, "画面的名称为空");
		
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Form form = gotManager.getEntityByName(GOT_Form.class, formName);
		return form.getEntityXml();
	}
	
	@Override
	public FormWholeObject loadFormWhole(String menuItemId, String formId, String userId, String md5Standard,
			String md5PrefetchCommandResult, String md5UserSet, Map<String, String> mapMd5Authority)
	{
		if (menuItemId == null && !formId.startsWith("4")) // 不是从菜单打开且formId不以4开头时，formId为画面名称
		{
			// 根据画面名称查找得到对应的formId
			GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
			GOT_Form gotForm = gotManager.getEntityByName(GOT_Form.class, formId);
			formId = gotForm.getId();
		}
		// Usage counting is skipped when ObjectContainer returns no FormLoadService; the returned
		// object is built the same way either way.
		FormLoadService formLoadService = ObjectContainer.getInstance(FormLoadService.class);
		if (formLoadService != null)
		{
			// One Standard count per form, one UserSet count per form, menu item and user, and one
			// Authority count per user-group key in mapMd5Authority; with three group keys the
			// loop adds three Authority counts.
			formLoadService.addCountByFormId("Standard", formId);
			formLoadService.addCountByFormIdMenuItemIdUserId("UserSet", formId, menuItemId, userId);
			
			if (mapMd5Authority != null)
			{
				for (String userGroupId : mapMd5Authority.keySet())
				{
					formLoadService.addCountByMenuItemIdUserGroupId("Authority", menuItemId, userGroupId);
				}
			}
		}
		
		return new FormWholeObject(menuItemId,formId, userId, md5Standard, md5PrefetchCommandResult, md5UserSet, mapMd5Authority);
	}
	
	@Override
	public dravedor.erp.gotmodel.form.load.dataset.FormWholeObject loadDataSetFormWhole(String dataSetName, String userId,
			String md5Standard, String md5PrefetchCommandResult)
	{
		return new dravedor.erp.gotmodel.form.load.dataset.FormWholeObject(dataSetName, userId, md5Standard,
				md5PrefetchCommandResult);
	}
	
	@Override
	public FormDataSourceGroupResult doLookup(String fieldName, String filterFieldName, String baseFilter,
			Object queryObject, boolean dataPaging, int startIndex,
			int pageSize, boolean fromFirst)
	{
		// Pure delegation: the paging arguments and the query object pass through unchanged to
		// DravedorFormLookupHelper.
		return DravedorFormLookupHelper.doLookup(fieldName, filterFieldName, baseFilter,
				queryObject, dataPaging, startIndex,
				pageSize, fromFirst);
	}
	
	@Override
	public String callReport(String strCondition, CommandArg arg)
	{
		// Delegates to DravedorReport with the condition string and command argument as given.
		return DravedorReport.callReport(strCondition, arg);
	}
	
	@Override
	public FormDataSourceGroupResult doLookupRecordRestore(FormDataSourceGroupArg arg)
	{
		return DravedorFormLookupHelper.doRecordRestore(arg);
	}
}
