/*
 * Builds the dataset variant of the form snapshot. Design data, remote methods and control
 * properties come from one fixed form, while formXML is the dataset the given user saved under
 * dataSetName. No data sources are walked, so mapQueryTable and both table lists stay empty, and
 * mapOverrideInners and swf stay null.
 */
package dravedor.erp.gotmodel.form.load.dataset;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.erp.framework.tools.SerializeHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArgMethodInfo;
import dravedor.erp.gotmodel.form.remote.FormItemPropertyArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.services.UserSettingService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormObjectStandard implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String md5;
	public String formXML;
	public int[] formNodeList;
	public Map<String,Boolean> mapOverrideInners;
	/**
	 * Never assigned here, so it serializes as null.
	 */
	public byte[] swf;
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
	 * 初始化数据集窗体定义，窗体XML取自用户保存的数据集
	 * @param dataSetName-数据集名称
	 * @param userId-用户
	 */
	public FormObjectStandard(String dataSetName,String userId)
	{
		// Fixed form id used for every dataset; its design data, methods and control properties
		// are shared by all datasets.
		String formId = "40000039";
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		if(form==null)
		{
			throw new ERPException(ERPExceptionType.WARN , "formXML不存在:" + formId);
		}
		
		this.formXML = ObjectContainer.getInstance(UserSettingService.class).loadUserDataSet2(userId, dataSetName);
		
		this.mapItemProperty = form.getFormDesign().getFormItemsProperty();
		this.formNodeList = form.getFormDesign().getFormItemIds();
		this.mapQueryTable = new HashMap<String,QueryTable>();
		DravedorForm wform = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId);
		this.listRemoteMethods = wform.listMethods;
		this.listControlProperty = wform.listControlProperty;
		this.listTmpTable = new ArrayList<String>();
		this.listAggregateTable = new ArrayList<String>();
		
		// md5 changes whenever the user's saved dataset XML changes, even though every other field
		// comes from the same form.
		this.calcMd5();
	}
	
	private void calcMd5()
	{
		byte[] bs = SerializeHelper.ObjectToByte(this);
		this.md5 = MD5Helper.md5Hex(bs);
	}
}
