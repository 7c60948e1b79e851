/*
 * Carries the data of one server-side command call: record groups keyed by alias, editor values
 * keyed by control name, an optional join group, a free argument object, form parameters and a
 * context map, all public and possibly null. Most record accessors first pick the default group
 * through getGroupInfo() and delegate to CommandArgGroupInfo; when no group is found, list
 * accessors return a new empty ArrayList and single-value accessors return null. getEditorValue
 * also looks the form up by formParam.formId to type the raw editor value.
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
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server端命令调用参数 
 */

public class CommandArg {
	/**
	 *  分组字段列表数据  GroupAlias => CommandArgGroupInfo
	 */
	public Map<String,Object> mapGroups;
	
	/**
	 * 编辑控件数据 editorName => Object
	 */
	public Map<String,Object> mapEditors;
	
	/**
	 * JoinGroup
	 */
	public CommandArgGroupInfo joinGroup;
	
	/**
	 * 缺省返回的Group别名; 为null且groups中只有一个Group时，返回该Group
	 * 如果groups中有多个Group，且defaultGroupAlias为null，必须通过getGroupInfo(alias)获取Group对象
	 */
	public String defaultGroupAlias;
	
	/**
	 * 传入对象
	 */
	public Object argObject;
	
	/**
	 * 表单参数
	 */
	public FormParam formParam;
	
	/**
	 * 上下文Map
	 */
	public Map<String,Object> contextMap;
	
	/**
	 * Returns null both when the map is absent and when the key is missing.
	 */
	public Object getContextMap(String key) {
		if (this.contextMap != null) {
			return this.contextMap.get(key);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null when editors, the control name or formParam is missing, before any form lookup;
	 * a form id that resolves to no form raises an ERPException of type WARN.
	 */
	public Object getEditorValue(String controlName) {
		if (this.mapEditors == null) {
			return null;
		}
		
		if (controlName == null) {
			return null;
		}
		
		if (this.formParam == null) {
			return null;
		}
		
		DravedorForm form = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formParam.formId);
		if (form == null) {
			throw new ERPException(ERPExceptionType.WARN,"form不存在, formId:" + formParam.formId); 
		}
		
		// 组合类型字段做专门的处理
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(form.getFormId());
		GOT_Form.FormDesign.FormItem formItem = formEntity.getFormDesign().getFormItemByName(controlName);
		// A field-group item with no ref data source whose component entity is a
		// GOT_DataTypeComponent is assembled from per-part editor entries, and this branch runs
		// before the containsKey check, so no entry under the control name itself is needed. For
		// control addr with parts city and zip it reads addr_city and addr_zip and passes both to
		// castComponent; each part value must be a String or null because of the cast.
		if ((formItem instanceof GOT_Form.FormDesign.FormItem_FieldGroup)) {
			GOT_Form.FormDesign.FormItem_FieldGroup fieldGroup = (GOT_Form.FormDesign.FormItem_FieldGroup) formItem;
			if (fieldGroup.getRefDataSource() == null) {
				GOT_Entity refEntity = fieldGroup.getComponentRefEntity(); 
				if (refEntity instanceof GOT_DataTypeComponent) {
					Map<String,String> arrayItemValues = new HashMap<String,String>();
					
					List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = ((GOT_DataTypeComponent)refEntity).getArrayItems();
					for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem:arrayItems) {
						Object value = this.mapEditors.get(String.format("%s_%s", formItem.getName(),dataTypeArrayItem.getName()));
						arrayItemValues.put(dataTypeArrayItem.getName(), (String)value);
					}
					
					return DataTypeHelper.castComponent(refEntity.getName(), arrayItemValues);
				}
			}
		}
		
		// Past the composite branch, an absent key and a key mapped to null both yield null.
		if (!this.mapEditors.containsKey(controlName)) {
			return null;
		}
		
		Object result = this.mapEditors.get(controlName);
		DravedorDataType type = form.getEditorType(controlName);
		if (type == null || result == null) {
			return result;
		}
		
		// With a known editor type the value is converted from its toString() text, so an Integer
		// 5 reaches the cast as the string "5".
		Object castValue = DataTypeHelper.cast(type, result.toString(), false, true);
		return castValue;
	}
	
	/**
	 * 获取默认分组 (mapGroups中只有一个分组时，返回该分组)
	 * @return
	 */
	public CommandArgGroupInfo getGroupInfo() {
		// An explicit defaultGroupAlias wins even if it maps to nothing, giving null with no
		// fallback; without it, exactly one group is returned, while zero or several give null, so
		// groups a and b with a null alias yield null.
		if (this.mapGroups ==null) {
			return null;
		}
		
		if (this.defaultGroupAlias != null) {
			return (CommandArgGroupInfo)this.mapGroups.get(this.defaultGroupAlias);
		} 
		
		if (this.mapGroups.keySet().size() == 1) {
			// With a single entry, the first array element is that group.
			return (CommandArgGroupInfo)this.mapGroups.values().toArray()[0];
		}
		
		return null;
	}
	
	/**
	 * 获取默认分录的当前记录
	 * @return
	 */
	public DravedorRecord getCurrentRecord() {
		// Shares getGroupInfo()'s choice of group, so with several groups and no defaultGroupAlias
		// the result is null.
		CommandArgGroupInfo groupInfo = this.getGroupInfo();
		if (groupInfo == null) {
			return null;
		}
		
		return groupInfo.getCurrentRecord();
	}
	
	/**
	 * 获取默认分录的当前记录的原始版数据
	 * @return
	 */
	public DravedorRecord getCurrentRecordOrig() {
		CommandArgGroupInfo gi = this.getGroupInfo();
		if (gi == null) {
			return null;
		}
		
		return gi.getCurrentRecordOrig();
	}
	
	/**
	 * 获取JoinGroup的当前记录
	 * @return
	 */
	public DravedorRecord getJoinGroupRecord() {
		if (this.joinGroup == null) {
			return null;
		}
		
		return this.joinGroup.getCurrentRecord();
	}
	
	/**
	 * 获取JoinGroup的当前记录原始远数据
	 * @return
	 */
	public DravedorRecord getJoinGroupRecordOrig() {
		if (this.joinGroup == null) {
			return null;
		}
		
		return this.joinGroup.getCurrentRecordOrig();
	}
	
	/**
	 * 获取选择的记录
	 * @return
	 */
	public List<? extends DravedorRecord> getSelectedRecords(){
		CommandArgGroupInfo gi = this.getGroupInfo();
		if (gi == null) {
			// A fresh empty list, not null, lets callers iterate without a check; adding to it
			// changes nothing in this object.
			return new ArrayList<DravedorRecord>(); 
		}
		
		return gi.getSelectedRecords();
	}
	
	/**
	 * 获取选择的记录的原始版数据
	 * @return
	 */
	public List<? extends DravedorRecord> getSelectedRecordsOrig(){
		CommandArgGroupInfo gi = this.getGroupInfo();
		if (gi == null) {
			return new ArrayList<DravedorRecord>(); 
		}
		
		return gi.getSelectedRecordsOrig();
	}
	
	/**
	 * 获取所有的记录数据
	 * @return
	 */
	public List<? extends DravedorRecord> getAllRecords(){
		CommandArgGroupInfo gi = this.getGroupInfo();
		if (gi == null) {
			return new ArrayList<DravedorRecord>();
		}
		
		return gi.getAllRecords();
	}
	
	/**
	 * 获取全部Map
	 * @return
	 */
	public List<Map<String,Object>> getAllMaps(){
		CommandArgGroupInfo gi = this.getGroupInfo();
		if (gi == null) {
			return new ArrayList<Map<String,Object>>();
		}
		
		return gi.getAllMaps();
	}

	/**
	 * 获取选择的Map
	 * @return
	 */
	public List<Map<String,Object>> getSelectedMaps(){
		CommandArgGroupInfo gi = this.getGroupInfo();
		if (gi == null) {
			return new ArrayList<Map<String,Object>>();
		}
		
		return gi.getSelectedMaps();
	}	
	
	/**
	 * 获取当前Map
	 * @return
	 */
	public Map<String,Object> getCurrentMap(){
		CommandArgGroupInfo gi = this.getGroupInfo();
		if (gi == null) {
			return null;
		}
		
		return gi.getCurrentMap();
	}
	
	/**
	 * 根据分录的别名获取分录内容
	 * 
	 * @param groupAlias
	 * @return
	 */
	public CommandArgGroupInfo getGroupInfo(String groupAlias){
		// Ignores defaultGroupAlias and looks the alias up directly; an unknown alias gives null.
		if (this.mapGroups == null) {
			return null;
		}
		
		if (groupAlias == null) {
			return null;
		}
		
		return (CommandArgGroupInfo) this.mapGroups.get(groupAlias);
	}
	
	/**
	 * 获取查询数据
	 * @return
	 */
	public QueryTable getCurrentQuery() {
		CommandArgGroupInfo gi = getGroupInfo();
		if (gi == null) {
			return null;
		}
		
		return gi.getCurrentQuery();
	}

	/**
	 * 获取表单查询数据
	 * @return
	 */
	public QueryTable getFormQuery() {
		CommandArgGroupInfo gi = getGroupInfo();
		if (gi == null) {
			return null;
		}
		
		return gi.getFormQuery();
	}
	
	/**
	 * 获取对话框控件数据
	 * @param dialogFieldId
	 * @return
	 */
	public Object getDialogFieldValue(String dialogFieldId) {
		// argObject must be a Map keyed by dialog field id; any other non-null type makes the cast
		// below throw ClassCastException, while an unknown id gives null.
		if (this.argObject == null) {
			return null;
		}
		
		if (dialogFieldId == null) {
			return null;
		}
		
		@SuppressWarnings("unchecked")
		Map<String,Object> dialog_data_map = (Map<String,Object>)this.argObject;
		return dialog_data_map.get(dialogFieldId);
	}
}
