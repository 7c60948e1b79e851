/*
 * Declares the remote operations on the GOT model: fetching it, reinitializing it as a whole or
 * per solution or form, reading relations and form definitions, loading a form or data-set
 * description for a user, running lookups and calling reports. GOTServiceImpl implements each one
 * by delegating to GOTManager or to helper classes.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.load.FormWholeObject;
import dravedor.erp.gotmodel.form.remote.CommandArg;

import java.util.List;
import java.util.Map;

// 服务接口定义
public interface GOTService {
	public byte[] getGOT();
	
	public byte[] reInitGOT(boolean resetHibernate);
	
	public List<String> getInitSolutions();
	
	public void reInitSolution(String solutionName);
	
	public boolean reInitForm(String formId);
	
	public List<Relation1N> getAllRelations();
	
	public String getFormByName(String formName);
	
	/**
	 * In GOTServiceImpl the md5 strings and the authority map are passed unchanged into the
	 * returned object; only formId may be rewritten first.
	 */
	public FormWholeObject loadFormWhole(String menuItemId, String formId, String userId, String md5Standard,
			String md5PrefetchCommandResult, String md5UserSet, Map<String, String> mapMd5Authority);
	
	public dravedor.erp.gotmodel.form.load.dataset.FormWholeObject loadDataSetFormWhole(
			String dataSetName, String userId, String md5Standard, String md5PrefetchCommandResult);
	
	public FormDataSourceGroupResult doLookup(String fieldName, String filterFieldName, String baseFilter,
			Object queryObject, boolean dataPaging, int startIndex,
			int pageSize, boolean fromFirst);
	
	public FormDataSourceGroupResult doLookupRecordRestore(FormDataSourceGroupArg arg);
	
	public String callReport(String strCondition, CommandArg arg);
}
