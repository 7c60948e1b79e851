/*
 * Bundles the arguments of a form command: data groups keyed by alias, raw editor values, a join
 * group, form parameters, a context map and a free argument object. Most accessors resolve the
 * default data group through getGroupInfo() and then delegate to CommandArgGroupInfo. That default
 * is the group named by defaultGroupAlias, or the only group when exactly one exists. When no
 * group resolves, these accessors return null or an empty list. getEditorValue turns raw editor
 * values into typed values, using the form found by formParam.formId.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent.DataTypeArrayItem;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_FieldGroup;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandArg
{
	
	/**
	 * 分组
	 */
	public Map<String, Object> mapGroups;
	/**
	 * 编辑器控件
	 */
	public Map<String, Object> mapEditors;
	
	/**
	 * 连接组
	 */
	public CommandArgGroupInfo joinGroup;
	
	/**
	 * 缺省分组名称
	 */
	public String defaultGroupAlias;
	
	/**
	 * 一般对象
	 */
	public Object argObject;
	
	/**
	 * 表单参数
	 */
	public FormParam formParam;
	
	
	/**
	 * 上下文Map
	 */
	public Map<String, Object> contextMap;
	
	/**
	 * 取上下文Map中的值, 没有上下文Map时为NULL
	 */
	public Object getContextMap(String key)
	{
		if (contextMap == null) return null;
		
		return contextMap.get(key);
	}
	
	/**
	 * 取输入编辑器控件值
	 * @param sEditorName 编辑器控件名称
	 * @return 控件值, 取不到时为NULL
	 */
	public Object getEditorValue(String sEditorName)
	{
		// Each missing input returns null before any lookup, so the form lookup below runs only
		// when editors, a name and form parameters are all present.
		if (mapEditors == null)	return null;
		
		if (sEditorName == null) return null;
		
		if (formParam == null) return null;
		
		DravedorForm form = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
			.getFormById(this.formParam.formId);
		// A missing form throws a warning-level ERPException rather than returning null, unlike
		// the other missing inputs above.
		if (form == null) 
			throw new ERPException(ERPExceptionType.WARN, "form不存在, formId:" + formParam.formId);
		
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class)
				.getForm(form.getFormId());
		FormItem formItem  =  formEntity.getFormDesign().getFormItemByName(sEditorName);
	
		// A field group with no data source reference that points to a data type component is
		// built from several editors instead of one.
		if (formItem instanceof FormItem_FieldGroup) {
			
			FormItem_FieldGroup fieldGroup= (FormItem_FieldGroup)formItem;
			
			if (fieldGroup.getRefDataSource() == null) {
				GOT_Entity refEntity = ((FormItem_FieldGroup)formItem).getComponentRefEntity();
				if (refEntity instanceof GOT_DataTypeComponent) {
					// 组件类型：按 "组名_数组项名" 收集各数组项的编辑器值
					Map<String, String> arrayItemValues =new HashMap<String, String>();
			
					List<DataTypeArrayItem> arrayItems= ((GOT_DataTypeComponent) refEntity).getArrayItems();
					for(DataTypeArrayItem dataTypeArrayItem :arrayItems) {
				
						// Each array item's editor is keyed as groupName_itemName; for example,
						// item "city" of group "addr" is read from mapEditors key "addr_city". An
						// absent key stores null for that item.
						Object value = mapEditors.get(String.format("%s_%s", formItem.getName(), dataTypeArrayItem.getName()));
						arrayItemValues.put(dataTypeArrayItem.getName(),(String)value);
					}
				
					// The component's name tells DataTypeHelper which composite value to build;
					// this return skips the containsKey check below.
					return DataTypeHelper.castComponent(refEntity.getName(), arrayItemValues);
				}
			}
		}
		
		// A key that is present with a null value passes this check and goes on to the cast below,
		// whereas an absent key returns null here.
		if (!mapEditors.containsKey(sEditorName)) return null;
		
		Object oResult = mapEditors.get(sEditorName);
		DravedorDataType gt = form.getEditorType(sEditorName);
		
		if (gt != null)
		{
			// When the form declares a type for the editor, the value is converted from its string
			// form and null stays null; without a declared type the raw value is returned
			// unchanged.
			oResult = DataTypeHelper.cast(gt, oResult == null ? null : oResult.toString(), false, true);
		}
		
		return oResult;
	}
	
	/**
	 * 取缺省分组
	 * @return 返回分组信息, 取不到时为NULL
	 */
	public CommandArgGroupInfo getGroupInfo()
	{
		if (mapGroups == null)	return null;
		
		// An explicit alias wins even when it names no group, which gives null. With no alias,
		// groups {"main"} give main's info, while groups {"main","detail"} or an empty map give
		// null.
		if (defaultGroupAlias != null)
		{
			return (CommandArgGroupInfo)mapGroups.get(defaultGroupAlias);
		} else if (mapGroups.keySet().size() == 1)
		{
			// Exactly one value exists here, so the first element of the values array is the only
			// candidate.
			return (CommandArgGroupInfo)mapGroups.values().toArray()[0];
		}
		
		return null;
	}
	
	/**
	 * 缺省数据组, 取当前记录数据对象
	 * @param fornUpdate	是否更新
	 * @return
	 */
	public DravedorRecord getCurrentRecord(boolean fornUpdate)
	{
		CommandArgGroupInfo gi = getGroupInfo();
		
		if (gi == null)	return null;
		
		return gi.getCurrentRecord(fornUpdate);
	}
	
	/**
	 * 取当前记录的原始数据内容
	 * @param fornUpdate
	 * @return
	 */
	public DravedorRecord getCurrentRecordOrig(boolean fornUpdate)
	{
		CommandArgGroupInfo gi = getGroupInfo();
		
		if (gi == null)	return null;
		
		return gi.getCurrentRecordOrig(fornUpdate);
	}
	
	/**
	 * 取连接组记录
	 * @param fornUpdate
	 * @return
	 */
	public DravedorRecord getJoinGroupRecord(boolean fornUpdate)
	{
		// The join group is held directly and does not go through alias resolution.
		if (joinGroup == null)	return null;
		
		return joinGroup.getCurrentRecord(fornUpdate);
	}
	
	/**
	 * 取连接组记录的原始数据内容
	 * @param fornUpdate
	 * @return
	 */
	public DravedorRecord getJoinGroupRecordOrig(boolean fornUpdate)
	{
		if (joinGroup == null)	return null;
		
		return joinGroup.getCurrentRecordOrig(fornUpdate);
	}
	
	/**
	 * 取指定缺省数据组选中的所有对象
	 * @param fornUpdate 是否更新
	 * @return
	 */
	public List<? extends DravedorRecord> getSelectedRecords(boolean fornUpdate)
	{
		CommandArgGroupInfo gi = getGroupInfo();
		
		// The list accessors return a new empty list instead of null, so callers can iterate
		// without a null check.
		if (gi == null)	return new ArrayList<DravedorRecord>();
		
		return gi.getSelectedRecords(fornUpdate);
	}
	
	/**
	 * Resolves the group like getSelectedRecords, but asks the group for the original contents of
	 * the selected records.
	 */
	public List<? extends DravedorRecord> getSelectedRecordsOrig(boolean fornUpdate)
	{
		CommandArgGroupInfo gi = getGroupInfo();
		
		if (gi == null)	return new ArrayList<DravedorRecord>();
		
		return gi.getSelectedRecordsOrig(fornUpdate);
	}
	
	
	/**
	 * 取所有数据对象，如果缺省数据组为空，则取唯一的数据组
	 * @param fornUpdate 是否更新
	 * @return 返回数据记录, 取不到返回空LIST
	 */
	public List<? extends DravedorRecord> getAllRecords(boolean fornUpdate) 
	{
		CommandArgGroupInfo gi = getGroupInfo();
		
		if (gi == null)	return new ArrayList<DravedorRecord>();
		
		return gi.getAllRecords(fornUpdate);
	}
	
	/**
	 * 直接取所有MAP对象
	 * @return
	 */
	public List<Map<String, Object>> getAllMaps()
	{
		CommandArgGroupInfo gi = getGroupInfo();
		
		if (gi == null)	return new ArrayList<Map<String, Object>>();
		
		return gi.getAllMaps();
	}
	
	/**
	 * Selected rows of the default group as maps; an empty list when no group resolves.
	 */
	public List<Map<String, Object>> getSelectedMaps()
	{
		CommandArgGroupInfo gi = getGroupInfo();
		
		if (gi == null)	return new ArrayList<Map<String, Object>>();
		
		return gi.getSelectedMaps();
	}
	
	/**
	 * Current row of the default group as a map; null when no group resolves, unlike the list
	 * accessors.
	 */
	public Map<String, Object> getCurrentMap()
	{
		CommandArgGroupInfo gi = getGroupInfo();
		
		if (gi == null)	return null;
		
		return gi.getCurrentMap();
	}
	
	/**
	 * 取分组信息
	 * @param groupAlias 分组名称, 为空时返回NULL
	 * @return 返回分组信息, 取不到时为NULL
	 */
	public CommandArgGroupInfo getGroupInfo(String groupAlias)
	{
		if (mapGroups == null)	return null;
		
		// Unlike getGroupInfo(), a null alias never falls back to the single-group rule.
		if (groupAlias == null)	return null;
		
		return (CommandArgGroupInfo)mapGroups.get(groupAlias);
	}
	
	
	/**
	 * 取当前查询对象
	 * @return
	 */
	public QueryTable getCurrentQuery()
	{
		CommandArgGroupInfo gi = getGroupInfo();
		
		if (gi == null)	return null;
		
		return gi.getCurrentQuery();
	}
	
	/**
	 * 取表单查询对象
	 * @return
	 */
	public QueryTable getFormQuery()
	{
		CommandArgGroupInfo gi = getGroupInfo();
		
		if (gi == null)	return null;
		
		return gi.getFormQuery();
	}
	
	/**
	 * Reads a dialog field from argObject, which must hold a map keyed by dialog field id; returns
	 * null when either the object or the id is missing.
	 */
	public Object getDialogFieldValue(String dialogFieldId)
	{
		if (argObject == null) return null;
		
		if (dialogFieldId == null) return null;
		
		return ((Map<String, Object>)argObject).get(dialogFieldId);
	}
}
