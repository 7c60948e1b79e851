/*
 * Defines the command names a form exchanges as string constants. The groups are messages, opening
 * and closing forms, record editing, writing fields and editors, queries, control and data-source
 * permissions, temporary-table records, client-side records, styles, timers and layout changes.
 * The class holds no state and has no methods. Where a command's payload shape is given, it
 * appears in that constant's own comment, such as the braces for OpenForm, Js, Npapi or
 * SetControlProperty. Some commands come in pairs: the Do-prefixed variant (DoCloseForm,
 * DoWriteField, DoWriteEditor) runs the action directly.
 */
package dravedor.erp.gotmodel.form.remote;

/**
 * The string value, not the field name, is the command name, and a few differ: RecordLocate is
 * "locateRecord", TimerStart is "createTimer", TimerStop is "cancelTimer", ButtonOK is "buttonOk",
 * and every DS_ value begins with lowercase "ds_". All values are distinct, so each name matches
 * exactly one constant. Each field is a static final String set from a literal, so it is a
 * compile-time constant. Java inlines it into the classes that use it, so a changed value reaches
 * those classes only when they are recompiled. Renaming a field changes only Java references,
 * while editing a value changes the command name itself.
 */
public class Cmd
{
	/**
	 * 一般性提示
	 */
	final public static String Alert = "alert";

	/**
	 * 一般性渐隐式提示
	 */
	final public static String FadeInfo = "fadeInfo";

	/**
	 * 打开窗体 作用于parentCmd 参数对应为{formId:xxxx,[defaultGroupAlias:dataGroupAlias],editMode:"edit|insert, [dialog]"}
	 */
	final public static String OpenForm = "openForm";

	/**
	 * 打开子窗体
	 */
	final public static String OpenSubForm = "openSubForm";
	
	/**
	 * 打开主从窗体
	 */
	final public static String OpenMainForm ="openMainForm";

	/**
	 * 关闭窗体
	 */
	final public static String CloseForm = "closeForm";

	/**
	 * 直接执行关闭窗体逻辑，作用于parentCmd
	 */
	final public static String DoCloseForm = "doCloseForm";

	/**
	 * 新建记录
	 */
	final public static String RecordNew = "recordNew";

	/**
	 * 保存记录
	 */
	final public static String RecordSave = "recordSave";

	/**
	 * 删除记录
	 */
	final public static String RecordDelete = "recordDelete";
	
	/**
	 * 恢复被删除的记录数据
	 */
	final public static String RecordRestore = "recordRestore";

	/**
	 * 写入窗体数据项或工单项
	 */
	final public static String WriteField = "writeField";

	/**
	 * 直接执行写入窗体数据项或工单项
	 */
	final public static String DoWriteField = "doWriteField";

	/**
	 * 写入 编辑器控件
	 */
	final public static String WriteEditor = "writeEditor";

	/**
	 * 直接执行写入 编辑器控件
	 */
	final public static String DoWriteEditor = "doWriteEditor";

	/**
	 * 写入图片到服务器. writeImage,{url:'', token:'',controlType:'', controlName:''}
	 */
	final public static String WriteImage = "writeImage";

	/**
	 * 刷新单个插件
	 */
	final public static String RefreshPlugin = "refreshPlugin";

	/**
	 * 执行查询
	 */
	final public static String ExecuteQuery = "executeQuery";

	/**
	 * 取该查询窗体，所有数据组的所有数据
	 */
	final public static String FetchAll = "fetchAll";

	/**
	 * 恢复父窗体状态
	 */
	final public static String RestoreParent = "restoreParent";

	/**
	 * 打开URL,窗体新开标签页
	 */
	final public static String OpenURL = "openURL";
	
	/**
	 * 打开资源内容
	 */
	final public static String OpenResource = "openResource";

	/**
	 * 执行窗体脚本：formCmd,{cmdName:'',data:{}}
	 */
	final public static String FormCmd = "formCmd";

	/**
	 * 执行JavaScript代码，主要用于执行专利代码.作用于parentCmd {code:"执行的代码", desc:"描述",t:"执行完毕后弹出详细信息的标题",detailInfo:"执行完毕后弹出的详细信息"}
	 */
	final public static String Js = "js";

	/**
	 * 执行NPAPI,主要用于自定义RPC。作用于parentCmd{classType:"向NPAPI插件传送的classType", url:"向NPAPI插件传送的url"}
	 */
	final public static String Npapi = "npapi";

	/**
	 * 显示窗体对话框，对话框Data对应为一个表单的formParam,上一层命令为参数。{formId:"xxxx",dialog:true}
	 */
	final public static String ShowDialog = "showDialog";

	/**
	 * 更新控件可见性
	 */
	final public static String UpdateControlVisible = "updateControlVisible";

	/**
	 * 更新控件可编辑
	 */
	final public static String UpdateControlAllowEdit = "updateControlAllowEdit";

	/**
	 * 更新控件标题
	 */
	final public static String UpdateControlLabel = "updateControlLabel";

	/**
	 * 更新控件TAB SKIP
	 */
	final public static String UpdateControlSkipTab = "updateControlSkipTab";

	/**
	 * 更新组FieldGroup的CollapseState
	 */
	final public static String UpdateGroupCollapseState = "updateGroupCollapseState";

	/**
	 * ds_AllowAdd
	 */
	final public static String DS_AllowAdd = "ds_AllowAdd";

	/**
	 * DS_AllowDelete
	 */
	final public static String DS_AllowDelete = "ds_AllowDelete";

	/**
	 * DS_AllowQuery
	 */
	final public static String DS_AllowQuery = "ds_AllowQuery";

	/**
	 * DS_AllowSave
	 */
	final public static String DS_AllowSave = "ds_AllowSave";
	
	/**
	 * DS_AllowExport
	 */
	final public static String DS_AllowExport = "ds_AllowExport";
	
	/**
	 * DS_AllowAttachment
	 */
	final public static String DS_AllowAttachment = "ds_AllowAttachment";

	/**
	 * ds_AllowEdit
	 */
	final public static String DS_AllowEdit = "ds_AllowEdit";

	/**
	 * 临时表增加一条数据
	 */
	final public static String TmpRecordAdd = "tmpRecordAdd";

	/**
	 * 临时表删除数据
	 */
	final public static String TmpRecordDelete = "tmpRecordDelete";

	/**
	 * 临时表刷新，异步调用参数刷新
	 */
	final public static String TmpRecordRefresh = "tmpRecordRefresh";

	/**
	 * 清空临时表数据
	 */
	final public static String TmpRecordClear = "tmpRecordClear";

	/**
	 * 设置控件属性，Data= {controlName:'',property:{Visible:false, AllowEdit: false, Label: 'Text', Skiptab: true}
	 */
	final public static String SetControlProperty = "setControlProperty";

	/**
	 * 设置窗体中数据项属性，Data为{itemName:'', property:{}}
	 */
	final public static String SetFormDataSourceGroupProperty = "setFormDataSourceGroupProperty";

	/**
	 * 表单调用查询更新
	 */
	final public static String UpdateQuery = "updateQuery";

	/**
	 * 更新窗体的查询条件，对于生成条件和直接关联表单的，最终效果是直接更新查询数据组的条件
	 */
	final public static String UpdateQueryForm = "updateQueryForm";

	/**
	 * 表单查询名称更新
	 */
	final public static String UpdateQueryCurrent = "updateQueryCurrent";

	/**
	 * ActiveRecord
	 */
	final public static String ActiveRecord = "activeRecord";

	/**
	 * 显示图片，ShowImage,{FieldName:'fieldName'}
	 */
	final public static String ShowImage = "showImage";

	/**
	 * 启动文件上传
	 */
	final public static String FileUpload = "fileUpload";

	/**
	 * 文件下载
	 */
	final public static String FileDownload = "fileDownload";

	/**
	 * 设置异地关联逻辑
	 */
	final public static String SetRecordConditionTask = "setRecordConditionTask";

	/**
	 * 设置 异地关联逻辑
	 */
	final public static String SetFormParamConditionTask = "setFormParamConditionTask";

	/**
	 * focusIn
	 */
	final public static String FocusIn = "focusIn";

	/**
	 * 切换TabPage窗格
	 */
	final public static String SwitchToTabPage = "switchToTabPage";

	/**
	 * 处理父插件命令执行结果
	 */
	final public static String ParentCmdResult = "parentCmdResult";

	/**
	 * 处理父插件命令返回结果
	 */
	final public static String LookupReturn = "lookupReturn";

	/**
	 * 客户端记录增加
	 */
	final public static String ClientRecordAdd = "clientRecordAdd";

	/**
	 * 客户端记录移除
	 */
	final public static String ClientRecordRemove = "clientRecordRemove";

	/**
	 * 客户端刷新数据组
	 */
	final public static String ClientRecordRefresh = "clientRecordRefresh";

	/**
	 * writeDataMethodField 写入POMethodField
	 */
	final public static String WriteDataMethodField = "writeDataMethodField";

	/**
	 * show client board拉开客户端剪贴板
	 */
	final public static String ShowClipboard = "showClipboard";

	/**
	 * recordLocate,定位到对应数据记录，参数是一个map
	 */
	final public static String RecordLocate = "locateRecord";

	/**
	 * buton ok，可互相触发 按钮的ok参数，用于触发其他按钮被激活、或触发其他窗体操作，征信确认模式确认后，激活对应征信按钮，让用户知道后续的操作
	 */
	final public static String ButtonOK = "buttonOk";

	/**
	 * 向对应FORM发送执行数据传递更新任务 Context Map{formId:'',context:{}}
	 */
	final public static String ContextMap = "contextMap";

	/**
	 * 通过DlUpdateTask更新弹出框显示FinderLookup数据
	 */
	final public static String UpdateEditorShowLookup = "updateEditorShowLookup";

	/**
	 * 通过DlUpdateTask更新弹出框显示主表单数据
	 */
	final public static String UpdateEditorShowMainForm = "updateEditorShowMainForm";

	/**
	 * 打开Lookup窗体 openLookup{formId:'',editorName:''}
	 */
	final public static String OpenLookup = "openLookup";

	/**
	 * 启动定时器 createTimer{timerName:'',interval:9000}
	 */
	final public static String TimerStart = "createTimer";

	/**
	 * 取消定时器 cancelTimer{timerName:''}
	 */
	final public static String TimerStop = "cancelTimer";

	/**
	 * 选择FinderLookup记录
	 */
	final public static String SelectRecords = "selectRecords";

	/**
	 * 定位到记录
	 */
	final public static String LocateToRecord = "locateToRecord";

	/**
	 * ShowInfo 显示 批注、征询、回复 窗体
	 */
	final public static String ShowInfo = "showInfo";

	/**
	 * bindEditorStyle
	 */
	final public static String BindEditorStyle = "bindEditorStyle";

	/**
	 * bindRowStyle
	 */
	final public static String BindRowStyle = "bindRowStyle";

	/**
	 * removeEditorStyle
	 */
	final public static String RemoveEditorStyle = "removeEditorStyle";

	/**
	 * removeRowStyle
	 */
	final public static String RemoveRowStyle = "removeRowStyle";

	/**
	 * setTextStyle
	 */
	final public static String SetTextStyle = "setTextStyle";

	/**
	 * setButtonStyle
	 */
	final public static String SetButtonStyle = "setButtonStyle";

	/**
	 * setContainerStyle
	 */
	final public static String SetContainerStyle = "setContainerStyle";

	/**
	 * setFormTitle
	 */
	final public static String SetFormTitle = "setFormTitle";
	
	/**
	 * sysReinitForm 
	 */
	final public static String SysReinitForm = "sysReinitForm";
	
	/**
	 * 调整表单布局，仅仅执行itemIndex的变化
	 */
	final public static String DimSortFormItem = "dimSortFormItem";
	
	/**
	 * 调整表单数据项
	 */
	final public static String DimAdjustFormDataSourceField = "dimAdjustFormDataSourceField";
	/**
	 * 根据工作流信息，更新工作流ToolBar
	 */
	final public static String UpdateWorkflowToolBar = "updateWorkflowToolBar";

}
