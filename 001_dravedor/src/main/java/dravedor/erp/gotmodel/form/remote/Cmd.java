/*
 * Holds the command names as public static final String constants; no two constants share a value,
 * so a value identifies one constant, and code comparing strings sees the value, not the Java
 * name. Being compile-time constants, the values are inlined into the classes that use them, so
 * changing one requires recompiling those classes. The Java names and values do not always match
 * in form, as several comments below show, so a new constant's value should be checked against
 * every existing one to keep them distinct.
 */
package dravedor.erp.gotmodel.form.remote;

public class Cmd {
	// ---------------------------------------------------------------------
	// 说明 : 
	// 1. 常量首字母大写
	// 2. 创建新的常量,请往类的后面添加
	// ---------------------------------------------------------------------

	public static final String Alert            = "alert";		// 弹出alert窗口
	public static final String FadeInfo         = "fadeInfo";	// 托盘信息
	public static final String OpenForm         = "openForm";	// 打开一个表单
	public static final String OpenSubForm      = "openSubForm";
	public static final String OpenMainForm     = "openMainForm";
	
	/**
	 * Each Do-prefixed constant is a separate string from its plain twin, for example closeForm
	 * and doCloseForm, so code matching one never matches the other.
	 */
	public static final String CloseForm        = "closeForm";
	public static final String DoCloseForm      = "doCloseForm";
	
	public static final String RecordNew        = "recordNew";
	public static final String RecordSave       = "recordSave";
	public static final String RecordDelete		= "recordDelete";		// 删除记录
	public static final String RecordRestore	= "recordRestore";		// 恢复已删除的记录
	public static final String WriteField       = "writeField";
	public static final String DoWriteField     = "doWriteField";
	public static final String WriteEditor		= "writeEditor";
	public static final String DoWriteEditor    = "doWriteEditor";
	public static final String WriteImage		= "writeImage";
	
	public static final String RefreshPlugin    = "refreshPlugin";
	public static final String ExecuteQuery     = "executeQuery";
	public static final String FetchAll			= "fetchAll";
	public static final String RestoreParent    = "restoreParent";
	
	public static final String OpenURL          = "openURL";
	public static final String OpenResource     = "openResource";
	
	/**
	 * Js and Npapi hold the short values js and npapi, unlike the longer camel-case values around
	 * them.
	 */
	public static final String FormCmd          = "formCmd";
	public static final String Js = "js";
	public static final String Npapi = "npapi";
	public static final String ShowDialog       = "showDialog";

	/**
	 * Values keep the Java name with a lowercase first letter; UpdateGroupCollapseState shares the
	 * block but not the updateControl prefix.
	 */
	public static final String UpdateControlVisible    = "updateControlVisible";
	public static final String UpdateControlAllowEdit  = "updateControlAllowEdit";
	public static final String UpdateControlLabel      = "updateControlLabel";
	public static final String UpdateControlSkipTab     = "updateControlSkipTab";
	public static final String UpdateControlShowDecimal = "updateControlShowDecimal";
	public static final String UpdateGroupCollapseState = "updateGroupCollapseState";
	
	/**
	 * Values of the DS_ constants start with lowercase ds_ followed by the rest of the Java name,
	 * for example ds_AllowAdd.
	 */
	public static final String DS_AllowAdd			= "ds_AllowAdd";			// 数据集允许新增
	public static final String DS_AllowDelete		= "ds_AllowDelete";			// 数据集允许删除	
	public static final String DS_AllowQuery		= "ds_AllowQuery";			// 数据集允许查询	
	public static final String DS_AllowSave			= "ds_AllowSave";			// 数据集允许数据保存
	public static final String DS_AllowExport       = "ds_AllowExport";
	public static final String DS_AllowAttachment   = "ds_AllowAttachment";     // 数据集附件管理权限    
	public static final String DS_AllowEdit			= "ds_AllowEdit";			// 数据集允许编辑
	
	/**
	 * Here the Java names have an underscore after Field but the values do not:
	 * DS_Field_UpdateLabel holds ds_FieldUpdateLabel, and DS_Field_UpdateAllowVisible holds
	 * ds_FieldUpdateAllowVisible.
	 */
	public static final String DS_Field_UpdateAllowEdit     = "ds_FieldUpdateAllowEdit";
	public static final String DS_Field_UpdateAllowVisible   = "ds_FieldUpdateAllowVisible";
	public static final String DS_Field_UpdateLabel         = "ds_FieldUpdateLabel";
	public static final String DS_Field_UpdateDisplayLength = "ds_FieldUpdateDisplayLength";
	public static final String DS_Field_UpdateShowDecimal   = "ds_FieldUpdateShowDecimal";
	
	public static final String DS_AttachmentAllowVisible   = "ds_AttachmentAllowVisible";      // 附件:允许显示附件
	public static final String DS_AttachmentAllowUpload    = "ds_AttachmentAllowUpload";       // 附件:允许上传附件
	public static final String DS_AttachmentAllowRename    = "ds_AttachmentAllowRename";       // 附件:允许重命名附件
	
	public static final String DS_AttachmentAllowDelete    = "ds_AttachmentAllowDelete";       // 附件:允许删除附件
	
	public static final String TmpRecordAdd     = "tmpRecordAdd";           // 临时分录增加
	public static final String TmpRecordDelete  = "tmpRecordDelete";        // 临时分录删除
	public static final String TmpRecordRefresh = "tmpRecordRefresh";       // 临时分录刷新
	public static final String TmpRecordClear   = "tmpRecordClear";
	
	public static final String SetControlProperty = "setControlProperty";
	public static final String SetFormDataSourceGroupProperty = "setFormDataSourceGroupProperty";
	
	public static final String UpdateQuery      = "updateQuery";
	public static final String UpdateQueryForm  = "updateQueryForm";
	public static final String UpdateQueryCurrent = "updateQueryCurrent";
	
	public static final String ActiveRecord     = "activeRecord";
	
	public static final String ShowImage        = "showImage";
	public static final String FileUpload       = "fileUpload";
	public static final String FileDownload     = "fileDownload";
	
	public static final String SetRecordConditionTask = "setRecordConditionTask";
	public static final String SetFormParamConditionTask = "setFormParamConditionTask";
	
	public static final String FocusIn		 = "focusIn";
	public static final String SwitchToTabPage = "switchToTabPage";
	public static final String ParentCmdResult = "parentCmdResult";
	public static final String LookupReturn    = "lookupReturn";
	
	/**
	 * ClientRecordAddLocation is documented as giving the new entry's position for the
	 * clientRecordAdd command; the remove and refresh commands share the clientRecord prefix.
	 */
	public static final String ClientRecordAdd 		= "clientRecordAdd";
	public static final String ClientRecordRemove   = "clientRecordRemove";
	public static final String ClientRecordRefresh  = "clientRecordRefresh";
	
	public static final String WriteDataMethodField = "writeDataMethodField";
	public static final String ShowClipboard        = "showClipboard";
	/**
	 * The value reverses the name's word order as locateRecord and differs from LocateToRecord's
	 * locateToRecord further down, so any string match treats them as two commands.
	 */
	public static final String RecordLocate  = "locateRecord";
	
	/**
	 * The value ends in a lowercase k, buttonOk, so a case-sensitive comparison against buttonOK
	 * fails.
	 */
	public static final String ButtonOK = "buttonOk";
	
	public static final String ContextMap = "contextMap";
	
	public static final String UpdateEditorShowLookup = "updateEditorShowLookup";
	public static final String UpdateEditorShowMainForm = "updateEditorShowMainForm";
	public static final String OpenLookup = "openLookup";
	/**
	 * The timer values do not follow their names: TimerStart holds createTimer and TimerStop holds
	 * cancelTimer.
	 */
	public static final String TimerStart = "createTimer";
	public static final String TimerStop  = "cancelTimer";
	public static final String SelectRecords = "selectRecords";
	/**
	 * Distinct from RecordLocate's locateRecord despite the shared words.
	 */
	public static final String LocateToRecord = "locateToRecord";
	public static final String ShowInfo = "showInfo";
	
	/**
	 * Bind and Remove constants form pairs per target, editor and row, each with its own value.
	 */
	public static final String BindEditorStyle = "bindEditorStyle";	// 绑定 Editor 样式
	public static final String BindRowStyle    = "bindRowStyle";	// 绑定分录 Row 样式
	public static final String RemoveEditorStyle = "removeEditorStyle"; // 取消 Editor 样式
	public static final String RemoveRowStyle    = "removeRowStyle";	// 取消分录 Row 样式
	
	public static final String SetTextStyle = "setTextStyle";
	public static final String SetButtonStyle = "setButtonStyle";
	public static final String SetContainerStyle = "setContainerStyle";
	public static final String SetFormTitle = "setFormTitle";
	
	public static final String SysReinitForm = "sysReinitForm";
	
	/**
	 * dimSortFormItem and sortFormItem are separate strings, so the dim prefix never matches the
	 * plain form.
	 */
	public static final String DimSortFormItem = "dimSortFormItem";
	public static final String SortFormItem = "sortFormItem";
	public static final String DimAdjustFormDataSourceField = "dimAdjustFormDataSourceField";	// 维护 DS上字段的排列顺序
	
	public static final String PrintReport = "printReport";
	public static final String UpdateWorkflowToolBar = "updateWorkflowToolBar";
}
