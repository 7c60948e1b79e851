/*
 * Builds a serializable snapshot of one form's definition for clients and caches. The constructor
 * looks the form up by id in GOTManager and copies its XML and design data. It takes remote
 * methods and control properties from the matching DravedorForm in LayeredGOTEntityManager. It
 * then walks the form's data sources to collect query tables and the aliases of temporary and
 * aggregate main sources. calcMd5 runs last so the hash covers every field already filled in; a
 * field set after the constructor returns is not reflected in md5.
 */
package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.erp.framework.tools.SerializeHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroup;
import dravedor.erp.gotmodel.form.remote.CommandArgMethodInfo;
import dravedor.erp.gotmodel.form.remote.FormItemPropertyArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormObjectStandard implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Hex MD5 of this object's serialized bytes; it is still null while those bytes are produced,
	 * so it never feeds into its own value.
	 */
	public String md5;
	public String formXML;
	public int[] formNodeList;
	public Map<String,Boolean> mapOverrideInners;
	public Map<String, QueryTable> mapQueryTable;
	public List<CommandArgMethodInfo> listRemoteMethods;
	
	public List<String> listTmpTable;
	//COMBO DATALIST需要聚合的table
	public List<String> listAggregateTable;
	
	public List<FormItemPropertyArg> listControlProperty;
	
	/**
	 * key:控件名称（窗体的控件，如果是gridlist里面的列，则是gridlist的名字+*+列的名字
	 * value:属性名称 ，属性值
	 */
	public Map<String, Map<String, Object>> mapItemProperty;
	
	/**
	 * 初始化窗体定义
	 * @param formId-窗体名称
	 */
	public FormObjectStandard(String formId)
	{
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		if (form == null)
		{
			throw new ERPException(ERPExceptionType.WARN , "formXML不存在:" + formId);
		}
		
		this.formXML = form.getEntityXml();
		
		this.mapItemProperty = form.getFormDesign().getFormItemsProperty();
		this.formNodeList = form.getFormDesign().getFormItemIds();
		// Keyed by form id, an underscore and the main source id, e.g. form "F1" with main source
		// id "7" gives "F1_7"; a data source whose group has the same main source id as an earlier
		// one replaces that entry.
		this.mapQueryTable = new HashMap<String,QueryTable>();
		DravedorForm wform = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId);
		
		this.listRemoteMethods = wform.listMethods;
		this.listControlProperty = wform.listControlProperty;
		this.listTmpTable = new ArrayList<String>();
		this.listAggregateTable = new ArrayList<String>();
	      
	    List<GOT_Form.FormDataSource> formDataSources = form.getFormDataSources();
		for(GOT_Form.FormDataSource formDataSource:formDataSources)
		{
			String groupAlias= formDataSource.getName();
			// Each data source name from the GOT_Form must also resolve on the DravedorForm. Only
			// the group's main source is recorded.
			FormDataSourceGroup group = wform.formDataSource(groupAlias).group;
			if(group.mainSource.isTempTable())
			{
				this.listTmpTable.add(group.mainSource.alias);
		    }
			if(group.mainSource.isAggregateTable())
			{
				this.listAggregateTable.add(group.mainSource.alias);
		    }
			this.mapQueryTable.put(new StringBuilder(String.valueOf(formId)).append("_").append(group.mainSource.id).toString(), group.queryTable);
		}
		// Left null, so it serializes as null and adds the same bytes to the hash for every form.
		this.mapOverrideInners = null;
		
		this.calcMd5();
	}
	
	private void calcMd5()
	{
		byte[] bs = SerializeHelper.ObjectToByte(this);
		this.md5 = MD5Helper.md5Hex(bs);
	}
}
