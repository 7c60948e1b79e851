/*
 * Collects one user's saved settings for a form and menu item into one serializable object that
 * can be shipped and compared by md5. The constructor checks that the form exists and loads the
 * design default. Then, for every data source of the form, it loads the query and export defaults
 * plus every named query and export set through UserSetFormDAO. Each per-data-source map is keyed
 * by form id, an underscore and the data source id, e.g. "F1_ds2". calcMd5 runs after all maps are
 * filled, so md5 covers the full content.
 */
package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.erp.framework.tools.SerializeHelper;
import dravedor.erp.gotmodel.form.userset.UserSetKeyValue;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormObjectUserSet implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String md5;
	
	public UserSetKeyValue userFormDefault;
	
	public Map<String, UserSetKeyValue> mapUserQueryDefault;
	public Map<String, Map<String,String>> mapSelfUserQuery;
	
	public Map<String, UserSetKeyValue> mapUserExportDefault;
	public Map<String, Map<String,String>> mapSelfUserExport;
	
	/**
	 * Static and resolved on first use, so all instances share one DAO; being static it is also
	 * left out of the serialized bytes that calcMd5 hashes.
	 */
	private static UserSetFormDAO userSetFormDAO;
	
	private UserSetFormDAO getUserSetFormDAO()
	{
		if(userSetFormDAO==null)
		{
			userSetFormDAO = ObjectContainer.getInstance(UserSetFormDAO.class);
		}
		return userSetFormDAO;
	}
	
	public FormObjectUserSet(String formId,String menuItemId,String userId)
	{
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		if (form == null)
		{
			throw new ERPException(ERPExceptionType.WARN , "formXML不存在:" + formId);
		}
		
		UserSetKeyValue kv;
		
		kv = new UserSetKeyValue();
		// Design settings are requested with an empty data source id, unlike the query and export
		// settings below, which pass each data source's id.
		kv.name = this.getUserSetFormDAO().getDefaultUserSet(Type.Design,formId,"",menuItemId,userId);
		kv.xml = this.getUserSetFormDAO().loadUserSetDefault(Type.Design,formId,"", menuItemId,userId);
		this.userFormDefault = kv;
		
		this.mapUserQueryDefault = new HashMap<String,UserSetKeyValue>();
		this.mapSelfUserQuery = new HashMap<String,Map<String,String>>();
		
		this.mapUserExportDefault = new HashMap<String,UserSetKeyValue>();
		this.mapSelfUserExport = new HashMap<String,Map<String,String>>();
		
	    List<GOT_Form.FormDataSource> formDataSources = form.getFormDataSources();
		for(GOT_Form.FormDataSource formDataSource:formDataSources)
		{
			String dsId= formDataSource.getId();
			String key = new StringBuilder(String.valueOf(formId)).append("_").append(dsId).toString();
			
			String defaultName = this.getUserSetFormDAO().getDefaultUserSet(Type.Query,formId,dsId,menuItemId,userId);
			kv = new UserSetKeyValue();
			kv.name = defaultName;
			String defaultContent = this.getUserSetFormDAO().loadUserSetDefault(Type.Query,formId,dsId, menuItemId, userId);
			kv.xml = defaultContent;
			this.mapUserQueryDefault.put(key, kv);
				
			// The map keeps the full file name as its key but loads by the second space-separated
			// token: "u1 mine" loads "mine", "a b c" loads "b", and a name with no space throws
			// ArrayIndexOutOfBoundsException, aborting the constructor.
			List<String> fileNames = this.getUserSetFormDAO().getUserSet(Type.Query,formId,dsId,menuItemId,userId);
			Map<String,String> userSetMap = new HashMap<String,String>();
			for(String fileName:fileNames)
			{
				userSetMap.put(fileName, this.getUserSetFormDAO().loadUserSet(Type.Query,formId,dsId,menuItemId,userId,fileName.split("[ ]")[1]));
			}
			this.mapSelfUserQuery.put(key, userSetMap);
			
			// Export settings repeat the query steps with Type.Export, reusing the kv, defaultName
			// and userSetMap variables but always with new objects, so the query entries stored
			// above are not changed.
			defaultName = this.getUserSetFormDAO().getDefaultUserSet(Type.Export,formId,dsId,menuItemId,userId);
			kv = new UserSetKeyValue();
			kv.name = defaultName;
			defaultContent = this.getUserSetFormDAO().loadUserSetDefault(Type.Export,formId,dsId, menuItemId, userId);
			kv.xml = defaultContent;
			this.mapUserExportDefault.put(key, kv);
				
			fileNames = this.getUserSetFormDAO().getUserSet(Type.Export,formId,dsId,menuItemId,userId);
			userSetMap = new HashMap<String,String>();
			for(String fileName:fileNames)
			{
				userSetMap.put(fileName, this.getUserSetFormDAO().loadUserSet(Type.Export,formId,dsId,menuItemId,userId,fileName.split("[ ]")[1]));
			}
			this.mapSelfUserExport.put(key, userSetMap);
		}
		
		this.calcMd5();
	}
	
	private void calcMd5()
	{
		byte[] bs = SerializeHelper.ObjectToByte(this);
		this.md5 = MD5Helper.md5Hex(bs);
	}
	
	/**
	 * Setting-kind strings passed to the DAO calls; the constructor uses Design, Query and Export.
	 */
	private class Type
	{
		public static final String Design = "Design";
		public static final String Query = "Query";
		public static final String Export = "Export";
		public static final String Analysis = "Analysis";
	}
}
