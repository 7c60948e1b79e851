/*
 * Serves as the base for server-side forms: the constructor resolves the form's metadata from the
 * concrete subclass, builds its data-source groups, and records editor data types,
 * lookup-validation exclusions and the list of callable command methods. Client events enter
 * through the final do* methods. Each one writes a detail log entry, then either finds a public
 * subclass method by reflection (a fixed prefix plus a control name, such as buttonOK_ plus the
 * button name) or hands the event to the FormDataSourceGroup named by the group alias. Most
 * handlers return null or an empty string when the named method is absent, and rethrow other
 * failures as ERPException, unwrapping the handler's own exception. The fields filled during
 * construction are read by the later event handlers, so construction must finish before any event
 * is dispatched.
 */
package dravedor.erp.gotmodel.form;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.core.GOTModel;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroup;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.datasource.FormDataSources;
import dravedor.erp.gotmodel.form.dialog.DialogValues;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandArgMethodInfo;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.CommandTask;
import dravedor.erp.gotmodel.form.remote.FormItemPropertyArg;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Property_Boolean;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryOrderByItem;
import dravedor.erp.gotmodel.query.QueryRelationItem;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryWhereAndOr;
import dravedor.erp.gotmodel.query.QueryWhereItem;
import dravedor.erp.gotmodel.query.QueryWhereLeftBracket;
import dravedor.erp.gotmodel.query.QueryWhereRightBracket;
import dravedor.erp.gotmodel.services.MixedService;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Metadata is looked up by the runtime class, so a subclass instance binds to the form registered
 * for that subclass, not for this base class.
 */
public class DravedorForm implements GOTModel {
	private static Logger log = Logger.getLogger(DravedorForm.class);
	// 当前Form的ID
	private String formId = null;
	// 当前Form的名称
	private String formName = null;
	// 是否工作流
	private boolean isWorkflow = false;
	// FormDataSource
	private FormDataSources formDataSources;

	// 所有方法
	@Deprecated
	public ArrayList<CommandArgMethodInfo> listMethods;
	// 所有控件属性
	@Deprecated
	public List<FormItemPropertyArg> listControlProperty;

	// 控件不校验
	private List<String> lookupNotValidate;

	/**
	 * 设置控件不校验
	 * 
	 * @param editorName
	 */
	public void setLookupNotValidate(String editorName) {
		// The list is created on demand so this setter works even when it runs before
		// initLookupValidate. A name that is already listed is not added twice, so calling this
		// twice for one editor has the same effect as calling it once.
		if (lookupNotValidate == null) {
			lookupNotValidate = new ArrayList<String>();
		}
		if (!lookupNotValidate.contains(editorName)) {
			lookupNotValidate.add(editorName);
		}
	}

	/**
	 * 初始化
	 * 
	 */
	public DravedorForm() {
		// init runs before any subclass field initializer, so an override of init, or of any hook
		// it calls, cannot rely on the subclass's own fields.
		init();
	}

	/**
	 * 获取FormID
	 * 
	 * @return
	 */
	public String getFormId() {
		return this.formId;
	}

	/**
	 * 判断是否工作流
	 * 
	 * @return
	 */
	public boolean isWorkflow() {
		return this.isWorkflow;
	}

	/**
	 * 初始化
	 */
	protected void init() {
		// The entity name comes from the concrete class. That name then selects the GOT_Form whose
		// id and type fill the fields below.
		String formName = ObjectContainer.getInstance(
				LayeredGOTEntityManager.class).getEntityName(getClass());

		GOT_Form form = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Form.class, formName);
		// formId must be set before the three init steps below, because each of them fetches the
		// form again by this id.
		this.formId = form.getId();
		this.formName = form.getName();
		this.isWorkflow = form.getFormType() == GOT_Property_FormType.WorkFlow;
		// create may return null for a form without data sources. The back reference is set only
		// when there is a result, and the later readers of formDataSources check for null before
		// use.
		formDataSources = FormDataSources.create(form.getId());
		if (formDataSources != null) {
			formDataSources.form = this;
		}
		// 初始化编辑器类型
		initEditorType();
		// 初始化lookup编辑器是否校验
		initLookupValidate();
		// 初始化
		initMethods();

		// The list starts empty here and is not filled anywhere in this class.
		listControlProperty = new ArrayList<FormItemPropertyArg>();
	}

	/**
	 * Maps an editor name to its declared data type. Editors that reference another data source
	 * are left out, so lookups for them return null. doModifiedEditor reads this map to convert
	 * incoming values.
	 */
	private Map<String, DravedorDataType> mapEditorType;

	/**
	 * 获取编辑器类型
	 * 
	 * @param controlName
	 * @return
	 */
	public DravedorDataType getEditorType(String controlName) {
		return mapEditorType.get(controlName);
	}

	/**
	 * 初始化编辑器类型
	 */
	private void initEditorType() {
		// The map is rebuilt from the form design on each call. If two editor items share a name,
		// the later item's type replaces the earlier one.
		this.mapEditorType = new HashMap<String, DravedorDataType>();
		// 获取Editor控件
		GOT_Form.FormDesign.FormItem_Editor formItemEditor;
		DravedorDataType dataType;

		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(
				formId);
		List<GOT_Form.FormDesign.FormItem> formItems = form.getFormDesign().getFormItems();
		for (GOT_Form.FormDesign.FormItem formItem : formItems) {
			if (formItem instanceof GOT_Form.FormDesign.FormItem_Editor) {
				formItemEditor = (GOT_Form.FormDesign.FormItem_Editor) formItem;
				// 引用其他ds的控件不记录类型
				if (formItemEditor.getRefDataSource() == null) {
					dataType = formItemEditor.getDataType();
					mapEditorType.put(formItemEditor.getName(), dataType);
				}

			}
		}

	}

	/**
	 * 初始化Lookup字段是否校验
	 */
	private void initLookupValidate() {
		// The list is reset here. Only string editors whose ValidateLookup is exactly False are
		// added. An editor with any other setting stays validated, so a lookup value with no
		// matching record makes doModifiedEditor throw.
		lookupNotValidate = new ArrayList<String>();
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(
				formId);
		List<GOT_Form.FormDesign.FormItem_EditorString> editorStringList = form.getFormDesign()
				.getFormItemsByType(GOT_Form.FormDesign.FormItem_EditorString.class);
		for (GOT_Form.FormDesign.FormItem_EditorString editorString : editorStringList) {
			GOT_Property_Boolean validateLookup = editorString
					.getValidateLookup();
			if (validateLookup == GOT_Property_Boolean.False) {
				lookupNotValidate.add(editorString.getName());
			}
		}
	}

	/**
	 * 初始化listMethods(调用GongqiForm和FormDataSource中的内容)
	 */
	private void initMethods() {
		// Delegates entirely, so listMethods is built once per form instance during construction.
		initListMethods();
	}

	/**
	 * 当Form创建之初执行
	 * 
	 * @return
	 */
	public CommandResult beforeInit(CommandArg arg) {
		// 执行注入
		CommandResult commandResult = ObjectContainer.getInstance(MixedService.class)
				.injectionBeforeInit(this);
		// The injection service may return null. Replacing that with an empty result means callers
		// of beforeInit always receive an object.
		if (commandResult == null) {
			commandResult = new CommandResult();
		}
		return commandResult;
	}

	/**
	 * 写详细日志
	 * 
	 * @param operationId
	 * @param formDataSourceName
	 * @param formDataSourceFieldName
	 * @param formItemName
	 * @param remark
	 */
	private void logInfo(String operationId, String formDataSourceName,
			String formDataSourceFieldName, String formItemName, String remark) {
		// When logging is disabled, the method returns before the data-area, thread-local and
		// session lookups, so it costs nothing.
		if (!Log.isLogEnable()) {
			return;
		}
		String dataArea = DataAreaHelper.getCurrentDataArea();
		String userId = null;
		String userName = null;
		String clientSessionId = null;
		String requestUUID = null;
		// The request id is read from a thread-local property and stays null when the current
		// thread has none set.
		requestUUID = (String) ThreadLocalManager
				.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);

		UserSession userSession = UserSession.current();
		// Without a current user session, the user id, user name and client session id are logged
		// as null.
		if (userSession != null) {
			userId = userSession.getUserId();
			userName = userSession.getUserName();
			clientSessionId = userSession.getUserSessionId();
		}

		// Writes one record for each event: server and data-area context, user and request
		// identity, the time, the operation name, this form's id, and whichever of the
		// event-specific fields the caller supplied.
		Log.logDravedorForm(ServerStat.getStat().getServerStatId(), dataArea,
				userId, userName, clientSessionId, requestUUID, new Date(),
				operationId, formId, formDataSourceName,
				formDataSourceFieldName, formItemName, remark);

	}

	/**
	 * 当Form创建成功时通知执行
	 */
	public CommandResult afterInit(CommandArg arg) {
		// Default hook reached through doAfterInit. A subclass overrides it to act once the client
		// form exists. The base version returns an empty result.
		CommandResult result = new CommandResult();
		return result;
	}

	/**
	 * 当Form正常关闭时会执行
	 * 
	 * @return
	 */
	public CommandResult formClosing(CommandArg arg) {
		// Default hook reached through doFormClosing. A subclass overrides it to take part in
		// closing. The base version returns an empty result.
		CommandResult result = new CommandResult();
		return result;
	}

	/**
	 * 当Form正常关闭时会执行
	 */
	public void formClosed(CommandArg arg) {
	}

	/**
	 * 当新增记录都触发
	 * 
	 * @param commandArg
	 * @param arg
	 * @return
	 */
	final public FormDataSourceGroupResult doRecordNew(CommandArg commandArg,
			FormDataSourceGroupArg arg) {
		// Logging happens before dispatch, so an event is recorded even when the group handler
		// throws. The group alias must name an existing group.
		logInfo("doRecordNew", arg.groupAlias, null, null, null);

		return this.formDataSources.groups.get(arg.groupAlias).doRecordNew(
				commandArg, arg);
	}

	/**
	 * 将要填充字段的提示信息(DataTip)
	 * 
	 * @param groupAlias
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	final public String doDataTip(String groupAlias, String fieldName,
			CommandArg arg) {
		logInfo("doDataTip", groupAlias, fieldName, null, null);
		// A null alias means the tip belongs to a form-level field. In that case it is answered by
		// a dataTip_ method on the form itself, not by a group.
		if (groupAlias == null) {
			return dataTip(fieldName, arg);
		} else {
			return this.formDataSources.groups.get(groupAlias)
					.doDataTip(fieldName, arg);
		}
	}

	/**
	 * 对话框确认或取消时执行
	 * 
	 * @param dialogId
	 * @param okOrCancel
	 * @param arg
	 * @return
	 */
	public final CommandResult doDialog(String dialogId, String okOrCancel,
			CommandArg arg) {
		logInfo("doDialog", null, null, null, dialogId + "|" + okOrCancel);
		try {
			// The handler name joins okOrCancel and dialogId. For example, okOrCancel OK and
			// dialogId 1 look up a public dialogOK_1(CommandArg), which may be inherited.
			Method method = getClass().getMethod(
					"dialog" + okOrCancel + "_" + dialogId,
					new Class[] { CommandArg.class });
			// The raw dialog payload is replaced with the values DialogValues extracts from it.
			// This happens only after the method is found, so the handler always receives
			// converted values.
			arg.argObject = new DialogValues(arg.argObject).getValues();
			return (CommandResult) method.invoke(this, new Object[] { arg });
		} catch (Exception e) {
			// Unlike most handlers here, a missing dialog method is not tolerated:
			// NoSuchMethodException is wrapped and thrown. An exception thrown inside the handler
			// also arrives wrapped, without being unwrapped.
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			throw new ERPException(e);
		}
	}

	/**
	 * 获取字段提示信息
	 * 
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	private String dataTip(String fieldName, CommandArg arg) {
		try {
			// Dots become underscores because a Java method name cannot contain a dot. A field
			// named Customer.Name therefore maps to dataTip_Customer_Name. A missing method yields
			// an empty tip.
			Method method = getClass().getMethod(
					"dataTip_" + fieldName.replace('.', '_'),
					new Class[] { CommandArg.class });
			return (String) method.invoke(this, new Object[] { arg });
		} catch (NoSuchMethodException e) {
			return "";
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}

			// Unwrapping lets an ERPException thrown by the handler reach the client unchanged.
			// Any other cause is wrapped once.
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				}
				throw new ERPException(t);
			}
			throw new ERPException("获取字段提示信息(DataTip)时出现错误", e);
		}
	}

	/**
	 * 进入下拉窗口时会执行
	 * 
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	private CommandResult openLookup(String fieldName, CommandArg arg) {
		try {
			// Same naming rule as dataTip, with the openLookup_ prefix. There is no separate
			// NoSuchMethodException branch, so a missing method ends in the generic ERPException
			// at the bottom.
			Method method = getClass().getMethod(
					"openLookup_" + fieldName.replace('.', '_'),
					new Class[] { CommandArg.class });
			return (CommandResult) method.invoke(this, new Object[] { arg });
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}

			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				}
				throw new ERPException(t);
			}
			throw new ERPException("打开下拉窗口时出现错误", e);
		}
	}

	/**
	 * 修改值后会执行
	 * 
	 * @param editorName
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 * @param commandArg
	 * @param arg
	 * @return
	 */
	final public FormDataSourceGroupResult doFieldModified(
			String editorName, String fieldName, Object oldValue,
			Object newValue, CommandArg commandArg, FormDataSourceGroupArg arg) {
		// The old and new values pass to the group exactly as received. Unlike doModifiedEditor,
		// no type conversion or lookup correction is applied.
		logInfo("doFieldModified", arg.groupAlias, fieldName, null, null);
		return this.formDataSources.groups.get(arg.groupAlias).doFieldModified(
				editorName, fieldName, oldValue, newValue, commandArg, arg);
	};

	/**
	 * Pure delegation to the group's save logic after logging. The alias in arg must name an
	 * existing group.
	 */
	final public FormDataSourceGroupResult doRecordSave(CommandArg commandArg,
                                                        FormDataSourceGroupArg arg) {
		logInfo("doRecordSave", arg.groupAlias, null, null, null);
		return this.formDataSources.groups.get(arg.groupAlias).doRecordSave(
				commandArg, arg);
	}

	/**
	 * Pure delegation to the group's delete logic after logging.
	 */
	final public FormDataSourceGroupResult doRecordDelete(CommandArg commandArg,
                                                          FormDataSourceGroupArg arg) {
		logInfo("doRecordDelete", arg.groupAlias, null, null, null);
		return this.formDataSources.groups.get(arg.groupAlias).doRecordDelete(
				commandArg, arg);
	}

	/**
	 * Restores through the group. Unlike the other record events, it receives no CommandArg.
	 */
	final public FormDataSourceGroupResult doRecordRestore(
			FormDataSourceGroupArg arg) {
		logInfo("doRecordRestore", arg.groupAlias, null, null, null);
		return this.formDataSources.groups.get(arg.groupAlias)
				.doRecordRestore(arg);
	}

	/**
	 * 执行查询
	 * 
	 * @param arg
	 * @param groupAlias
	 * @param obj
	 * @param dataPaging
	 * @param startIndex
	 * @param pageSize
	 * @param fromFirst
	 */
	final public FormDataSourceGroupResult executeQuery(CommandArg arg,
			String groupAlias, Object obj, boolean dataPaging,
			int startIndex, int pageSize, boolean fromFirst) {
		// The logged operation name is doExecuteQuery. Paging settings pass to the group
		// unchanged.
		logInfo("doExecuteQuery", groupAlias, null, null, null);
		return this.formDataSources.groups.get(groupAlias).executeQuery(arg,
				obj, dataPaging, startIndex, pageSize, fromFirst);
	}

	/**
	 * 根据QueryObject中的SQL语句获取返回的表格列表
	 * 
	 * @param sql
	 * @return
	 */
	private final ArrayList<String> getResultAliasList(String sql) {
		// The text #null# marks an absent query and yields null. Otherwise the method takes the
		// text between the first SELECT and the first FROM and splits it on commas. For example,
		// "SELECT t.A, t.B FROM X t" gives [t.A, t.B]. The keyword match is case-sensitive.
		if ("#null#".equals(sql)) {
			return null;
		}
		int from = sql.indexOf("SELECT");
		int to = sql.indexOf("FROM");
		if (from == -1 || to == -1) {
			return null;
		}

		sql = sql.substring(from + "SELECT".length(), to);
		String[] ds = sql.split(",");
		ArrayList<String> list = new ArrayList<String>();

		for (int i = 0; i < ds.length; i++) {
			list.add(ds[i].trim());
		}
		return list;
	}

	/**
	 * Lookup自动刷新数据源,用于自动查询
	 * 
	 * @param groupAlias
	 *            查询分组名称
	 * @param fieldName
	 *            lookup的控件name
	 * @param baseTableName
	 *            基础表名
	 * @param baseRecord
	 *            当前基础表包含的数据
	 * @param filterFieldName
	 *            查询字段名称
	 * @param baseFilter
	 *            查询的初始值
	 * @param queryTable
	 *            基础QueryTable
	 * @param dataPaging
	 *            是否分页
	 * @param pageSize
	 *            每页数量
	 * @return
	 */
	public Object doLookupRefresh(CommandArg arg, String groupAlias,
			String fieldName, String baseTableName, Object baseRecord,
			String filterFieldName, String baseFilter, QueryTable queryTable,
			boolean dataPaging, int pageSize) {
		// The logged field is filterFieldName, not fieldName.
		logInfo("doLookupRefresh", groupAlias, filterFieldName, null, null);

		DravedorRecord record;
		// baseRecord arrives as a map. It is turned into the layered record class registered for
		// baseTableName so that handlers receive a typed record.
		if (baseRecord == null) {
			record = null;
		} else {
			Class<? extends DravedorRecord> cls = (Class<? extends DravedorRecord>) ObjectContainer.getInstance(
					LayerClassLocator.class).getLayerClass(LayerClassType.Table,
					baseTableName);
			record = DravedorRecordHelper.castRecord((Map) baseRecord, cls);
		}

		try {
			// A public lookupRefresh with exactly these parameter types on the form takes priority
			// over the group. Its result, even null, is returned directly.
			Method method = this.getClass().getMethod(
					"lookupRefresh",
					new Class[] { CommandArg.class, String.class,
							DravedorRecord.class, String.class, String.class,
							QueryTable.class });
			try {
				Object obj = method.invoke(this, new Object[] { arg, baseTableName,
						record, filterFieldName, baseFilter, queryTable });
				return obj;
			} catch (Exception e) {
				if (e instanceof ERPException) {
					throw (ERPException) e;
				}
				throw new ERPException(e);
			}
		} catch (NoSuchMethodException e) {
			// 执行doLookupRefresh
			if (groupAlias == null) {
				// Without a form-level method and without a group, there is nothing to refresh.
				return null;
			}
			return formDataSources.groups.get(groupAlias).doLookupRefresh(
					arg, baseTableName, record, filterFieldName, baseFilter,
					queryTable, fieldName, dataPaging, pageSize);
		}

	}

	/**
	 * 执行Lookup
	 * 
	 * @param arg
	 *            命令参数
	 * @param groupAlias
	 *            分组别名
	 * @param filterFieldName
	 *            过滤字段名称
	 * @param queryObject
	 *            lookup查询条件
	 * @param dataPaging
	 *            是否分页
	 * @param pageSize
	 *            每页数量
	 * @return
	 */
	final public FormDataSourceGroupResult doLookup(CommandArg arg, String groupAlias, String fieldName, String filterFieldName, String baseFilter,
                                                    Object baseRecord, Object queryObject, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
		// A null alias handles the lookup at form level. Any other alias is passed to that group
		// at the end.
		logInfo("doLookup", groupAlias, filterFieldName, null, null);
		if (groupAlias == null) {
			Method method = null;
			try {
				// qt may be null, and each use of it below that reaches for its lists expects it
				// to be non-null.
				QueryTable qt = (QueryTable) QueryBuilder.getQueryTableFromObject(queryObject);

				// When the typed filter contains an asterisk, a where item on fieldName tagged
				// filter carries that text into the query with the default connector.
				if (qt != null && fieldName != null && baseFilter != null && baseFilter.indexOf("*") != -1) {
					QueryWhereItem item = qt.createWhereItem(fieldName);
					item.fieldValue = baseFilter;
					item.tag = "filter";
				}

				// The injection service runs before any lookup_ method and may adjust qt. It
				// receives the client's editors, or null when arg is null.
				FormDataSourceGroupResult result = new FormDataSourceGroupResult();

				// 执行注入
				ObjectContainer.getInstance(MixedService.class).injectionLookup(this, filterFieldName,
						arg == null ? null : arg.mapEditors, qt);

				try {
					// filterFieldName is used as is, without replacing dots, so the handler name
					// must match it exactly.
					method = this.getClass().getMethod("lookup_" + filterFieldName,
							new Class[] { CommandArg.class, String.class, QueryTable.class, FormDataSourceGroupResult.class });
				} catch (NoSuchMethodException e) {
					if (qt != null && fieldName != null && baseFilter != null
							&& baseFilter.indexOf("*") != -1) {
						// With no lookup_ method, the first where item tagged shortcut takes the
						// filter value and opens a bracket. A new filter item on fieldName is ORed
						// in and closes the bracket, giving (shortcut = v OR field = v). Only the
						// first shortcut item is used.
						boolean hasShortcut = false;
						if (qt.queryWhere != null) {
							for (QueryWhereItem qwi : qt.queryWhere) {
								if ("shortcut".equals(qwi.tag)) {
									qwi.fieldValue = baseFilter;
									qwi.leftBracket = QueryWhereLeftBracket.Bracket1;

									hasShortcut = true;
									break;
								}
							}

							if (hasShortcut) {
								QueryWhereItem item = qt.createWhereItem(fieldName);
								item.fieldValue = baseFilter;
								item.andOr = QueryWhereAndOr.Or;
								item.rightBracket = QueryWhereRightBracket.Bracket1;
								item.tag = "filter";
							}
						}
					}
				}

				// The handler may only adjust qt, or it may set result.dataResult to supply its
				// own data.
				if (method != null) {
					// 存在lookup_xxx方法
					method.invoke(this, new Object[] { arg, baseFilter, qt, result });
				}

				// A result that already holds data from the handler is returned without running
				// the query.
				if (result.dataResult != null) {
					return result;
				} else {
					// 执行查询

					if (startIndex == 0 && StringUtils.isNotBlank(baseFilter)) {
						// 通过FilterFieldName查找主键ID
						try {
							// This block runs only on the first page with non-blank filter text.
							// It tries to open the page that contains the row whose
							// filterFieldName equals the filter.
							boolean hasWhereValue = false;
							for (QueryWhereItem qwi : qt.queryWhere) {
								// QueryBuilder drops a where item with an empty value
								if (StringUtils.isNotEmpty(qwi.fieldValue)) {
									hasWhereValue = true;
								}
							}
							// Positioning is attempted only for a plain identifier
							// filterFieldName, because the name is formatted straight into HQL
							// text. It also needs a query with no joins and no valued where item.
							// A wildcard filter added above counts as a valued item, so it
							// disables positioning.
							if (!isFieldName(filterFieldName) || !qt.queryJoins.isEmpty() || hasWhereValue) {
								// 只处理简单的Where条件
							} else {
								// Finds the RecId of the single row matching the filter value,
								// which is bound as a parameter. No match leaves startIndex
								// unchanged.
								String hql = String.format("select RecId from %s t  where t.%s=?", MappingUtils.getMappingEntityName(qt.tableName), filterFieldName);
								List<Object> params = new ArrayList<Object>();
								params.add(baseFilter);
								Long recId = (Long) DAOHelper.getUniqueResult(hql, params.toArray());
								if (recId != null) {

									// Lists every RecId of the table in the query's own order.
									// Without an order by, it uses RecId ascending, so the
									// position matches what the paged query will return.
									hql = String.format("select t.RecId from %s as t ", MappingUtils.getMappingEntityName(qt.tableName), filterFieldName);
									// 如果存在Orderby条款,使用
									StringBuffer orderByBuffer = new StringBuffer();
									for (QueryOrderByItem orderByItem : qt.queryOrderBy) {
										orderByBuffer.append(",")
												.append(orderByItem.fieldName).append(" ")
												.append(orderByItem.orderBy.name());
									}
									if (orderByBuffer.length() > 0) {
										hql = hql + " order by " + orderByBuffer.substring(1);
									} else {
										hql = hql + " order by RecId asc";
									}

									List<Long> rowIds = DAOHelper.getPropertiesList(hql, new Object[0]);

									// Example: a row at index 45 with pageSize 20 gives pageIndex
									// 2 and startIndex 40. If indexOf returns -1, the page works
									// out as 0. A pageSize of 0 throws, and the catch below turns
									// that into a warning.
									long rowIndex = rowIds.indexOf(recId);
									long pageIndex = rowIndex / pageSize;
									startIndex = (int) pageIndex * pageSize;
								}
							}
						} catch (Exception e) {
							// Any failure while positioning is only logged. The query then runs
							// from the startIndex the caller passed.
							log.warn("自动下拉画面定位数据所在数据页失败", e);
						}
					}

					// When no HQL object can be built, the result returns empty with no alias
					// list.
					QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
					boolean isDistinct = false;
					if (qho != null) {
						String hql = qho.hql;
						result.groupAlias = qt.aliasName;
						result.aliasList = getResultAliasList(hql);
						// A single DISTINCT column is detected from the alias list and passed on,
						// so the result fill can treat that query as distinct.
						if (result.aliasList.size() == 1 && result.aliasList.get(0).indexOf("DISTINCT ") == 0) {
							isDistinct = true;
						}
						result.fillResultByExecuteQuery(qho, dataPaging, startIndex, pageSize, fromFirst, isDistinct);
					}
					return result;
				}

			} catch (Exception e) {
				// Translates failures from the lookup_ handler or the query. An ERPException
				// passes through, the handler's own exception is unwrapped, and anything else is
				// wrapped with a lookup message.
				if (e instanceof ERPException) {
					throw (ERPException) e;
				}

				if (e instanceof InvocationTargetException) {
					InvocationTargetException ite = (InvocationTargetException) e;
					Throwable t = ite.getTargetException();
					if (t instanceof ERPException) {
						throw (ERPException) t;
					}
					throw new ERPException(t);
				}
				throw new ERPException("lookup时出现错误", e);
			}
		}
		return formDataSources.groups.get(groupAlias).doLookup(arg, fieldName, filterFieldName,
				baseFilter, baseRecord, queryObject, dataPaging, startIndex, pageSize, fromFirst);
	}

	/**
	 * 判断字段名是否为合法的标识符
	 * 
	 * @param name
	 * @return
	 */
	private static boolean isFieldName(String name) {
		// Applies Java identifier rules. For example, Code and _x1 pass, while an empty name, 1a
		// and a.b fail.
		if (name == null || name.length() == 0
				|| !Character.isJavaIdentifierStart(name.charAt(0))) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			if (!Character.isJavaIdentifierPart(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The do* wrappers are final so the log entry cannot be bypassed. Subclasses customise
	 * behaviour through the overridable hook the wrapper calls.
	 */
	final public CommandResult doAfterInit(CommandArg arg) {
		logInfo("doAfterInit", null, null, null, null);
		return afterInit(arg);
	}

	final public CommandResult doBeforeInit(CommandArg arg) {
		logInfo("doBeforeInit", null, null, null, null);
		return beforeInit(arg);
	}

	final public CommandResult doFormClosing(CommandArg arg) {
		logInfo("doFormClosing", null, null, null, null);
		return formClosing(arg);
	}

	/**
	 * Logs and forwards to the formClosed hook, which does nothing by default.
	 */
	final public void doFormClosed(CommandArg arg) {
		logInfo("doFormClosed", null, null, null, null);
		formClosed(arg);
	}

	/**
	 * 默认返回buttonOK_buttonName方法,如果存在该方法则执行并返回执行结果
	 * 
	 * @param buttonName
	 * @param arg
	 */
	final public CommandResult doButtonOK(String buttonName, CommandArg arg) {
		// Looks up a public buttonOK_ method named after the button. A button without such a
		// method yields null, not an error.
		logInfo("doButtonOK", null, null, buttonName, null);
		try {
			Method method = getClass()
					.getMethod("buttonOK_" + buttonName,
							new Class[] { CommandArg.class });
			return (CommandResult) method.invoke(this, new Object[] { arg });
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}

			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				}
				throw new ERPException(t);
			}
			throw new ERPException("调用按钮时出错", e);
		}
	}

	/**
	 * 
	 * 响应Tab页切换事件,默认返回tabPageChanged_tabPageName方法,如果存在该方法则执行并返回执行结果
	 * 
	 * @param tabPageName
	 * @param arg
	 * @return
	 */
	final public CommandResult doTabPageChanged(String tabPageName,
			CommandArg arg) {
		// Looks up a public tabPageChanged_ method named after the tab page. A page without a
		// handler yields null.
		logInfo("doTabPageChanged", null, null, tabPageName, null);
		try {
			Method method = getClass().getMethod(
					"tabPageChanged_" + tabPageName,
					new Class[] { CommandArg.class });
			return (CommandResult) method.invoke(this, new Object[] { arg });

		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}

			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				}
				throw new ERPException(t);
			}
			throw new ERPException("响应Tab页切换事件的逻辑出现错误", e);
		}
	}

	/**
	 * 修改值
	 * 
	 * @param editorName
	 * @param oldValue
	 * @param newValue
	 * @param arg
	 * @return
	 */
	final public CommandResult doModifiedEditor(String editorName,
			Object oldValue, Object newValue, CommandArg arg) {
		logInfo("doModifiedEditor", null, null, editorName, null);

		// Clients send editor values as strings, and they are converted to the editor's declared
		// type. Editors with no recorded type keep the raw values.
		DravedorDataType type = (DravedorDataType) this.mapEditorType.get(editorName);
		if (type != null) {
			oldValue = DataTypeHelper.cast(type, (String) oldValue, false, true);
			newValue = DataTypeHelper.cast(type, (String) newValue, false, true);
		}

		String origNewValue = null;

		// 检测是否为Lookup字段,如果是,且修改了源字段名,则将目标字段名人工填入
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(
				formId);
		GOT_Form.FormDesign.FormItem formItem;

		// The form is fetched again by id to find this editor's design item and the data type it
		// extends. That data type tells whether the editor is a text lookup.
		formItem = form.getFormDesign().getFormItemByName(editorName);
		if (formItem instanceof GOT_Form.FormDesign.FormItem_Editor) {
			GOT_Form.FormDesign.FormItem_Editor formItemEditor = (GOT_Form.FormDesign.FormItem_Editor) formItem;

			// 取得Editor对应的DataTypeString
			GOT_Entity extendsEntity = ObjectContainer.getInstance(
					GOTManager.class).getEntity(
					formItemEditor.getExtendsRefEntityId());
			if (extendsEntity instanceof GOT_DataTypeString) {
				GOT_DataTypeString dataTypeString = (GOT_DataTypeString) extendsEntity;

				if (dataTypeString.getDataTypeRelation() != null) {
					// 是Lookup字段,并取得新的显示字段
					origNewValue = (String) newValue;
					// The raw text is kept in origNewValue, and newValue becomes the referenced
					// field's value from the matched record. Editors in lookupNotValidate skip the
					// existence check and keep their text when no record matches.
					if (lookupNotValidate.contains(editorName)) {
						newValue = checkAndFormatLookupField(dataTypeString,
								(String) newValue, true, false);
					} else {
						newValue = checkAndFormatLookupField(dataTypeString,
								(String) newValue, true, true);
					}
				}
			}
		}

		// 调用同名的modifiedEditor_方法
		CommandResult result = null;
		try {
			// A public modifiedEditor_ handler, if present, receives the converted old value and
			// the lookup-corrected new value. A missing handler is silently ignored.
			Method method = getClass().getMethod(
					"modifiedEditor_" + editorName,
					new Class[] { CommandArg.class, Object.class, Object.class });
			result = (CommandResult) method.invoke(this, new Object[] { arg,
					oldValue, newValue });
		} catch (NoSuchMethodException e) {

		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}

			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				// For an InvocationTargetException, getCause returns the same exception as
				// getTargetException.
				Throwable t = ite.getCause();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				}

				throw new ERPException("修改值时出现错误", t);
			}
			throw new ERPException("修改值时出现错误", e);
		}

		// A handler may return null, and a result is needed below to carry the corrected-value
		// task.
		if (result == null) {
			result = new CommandResult();
		}

		// 将Lookup字段校正后的字段值写下去
		if (origNewValue != null && !origNewValue.equals(newValue)) {
			result.doWriteEditor(editorName, newValue);
			this.adjustTasks(result, 1);
		}
		return result;

	}

	/**
	 * 在对文本型Lookup字段进行校验
	 * 
	 * @param fieldValue
	 * @param isFormat
	 *            是否重新格式化值,false,则返回原值,否则格式化后再返回
	 * @return
	 */
	private static String checkAndFormatLookupField(GOT_DataTypeString dataType,
			String fieldValue, boolean isFormat, boolean isCheck) {
		// Null yields an empty string, and trimmed empty text returns without a query. A missing
		// record throws ERPException when isCheck is set and otherwise returns the trimmed text.
		// With isFormat, the found record's referenced field value is returned.
		if (fieldValue == null) {
			return "";
		}
		fieldValue = fieldValue.trim();

		// 校验
		if ("".equals(fieldValue)) {
			return fieldValue;
		}
		DravedorRecord lookupRecord = getLookupRecord(dataType, fieldValue);
		if (lookupRecord == null) {
			if (isCheck) {
				throw new ERPException("引用的数据不存在");
			} else {
				return fieldValue;
			}
		}

		// 格式化
		if (isFormat) {
			// 取引用字段的值
			Object value = DravedorRecordHelper.getFieldValue(lookupRecord,
					dataType.getRefField().getName());
			return (String) value;
		}

		return fieldValue;
	}

	/**
	 * 获取引用的记录
	 * 
	 * @param dataType
	 * @return
	 */
	private static DravedorRecord getLookupRecord(GOT_DataTypeString dataType,
			String fieldValue) {
		// Builds HQL matching the referenced field against the bound parameter autoFlag0, then
		// appends each fixed relation value as literal text. String-like fields are quoted, so a
		// fixed value A on Status adds " AND t.Status='A'". Boolean, long, decimal and enum values
		// are left bare.
		GOT_DataTypeString.DataTypeRelation dataTypeRelation = dataType
				.getDataTypeRelation();
		List<GOT_DataTypeString.DataTypeRelation.DataTypeRelationItemFixed> relationItems = dataTypeRelation
				.getRelationItems();

		// 查询过滤条件
		String fixed = "";

		// 附加固定条件
		for (GOT_DataTypeString.DataTypeRelation.DataTypeRelationItemFixed dataTypeRelationItemFixed : relationItems) {
			// 获取固定值
			String fixedFieldValue = dataTypeRelationItemFixed.getFixedValue();

			// 得到引用字段
			GOT_Table.TableField refTableField = dataTypeRelationItemFixed
					.getRefTableField();

			// 如果是文本型需特殊处理
			if (refTableField.getDravedorDataType() != DravedorDataType.TypeBoolean
					&& refTableField.getDravedorDataType() != DravedorDataType.TypeLong
					&& refTableField.getDravedorDataType() != DravedorDataType.TypeDecimal
					&& refTableField.getDravedorDataType() != DravedorDataType.TypeEnum) {
				fixedFieldValue = "'".concat(fixedFieldValue).concat("'");
			}

			String fixedFieldName = refTableField.getName();

			// 追加固定条件
			fixed = fixed.concat(String.format(" AND t.%s=%s", fixedFieldName,
					fixedFieldValue));
		}

		// 查询的HQL
		String hql = String.format("from %s t where t.%s=:autoFlag0 %s",
				MappingUtils.getMappingEntityName(dataType.getRefTable()
						.getName()), dataType.getRefField().getName(), fixed);
		// 查询条件值
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("autoFlag0", fieldValue);

		// 查询数据
		List<DravedorRecord> list = DAOHelper.getRecordList(DravedorRecord.class,
				hql, params, 0, 1);
		DravedorRecord record = null;
		if (list != null && list.size() == 1) {
			record = list.get(0);
		}

		return record;
	}

	/**
	 * 将队列尾部的n个任务移到队列首部,其余任务顺序不变
	 * 
	 * 
	 * @param result
	 * @param n
	 */
	private void adjustTasks(CommandResult result, int n) {
		// Returns without change on null input, a non-positive n, no task list, or n not smaller
		// than the list size.
		if (result == null) {
			return;
		}
		if (n <= 0) {
			return;
		}
		if (result.tasks == null) {
			return;
		}
		int size = result.tasks.size();
		if (size <= n) {
			return;
		}
		List<CommandTask> list = new ArrayList<CommandTask>();

		// Example: with n 2, [a, b, c, d, e] becomes [d, e, a, b, c]. A new list replaces
		// result.tasks.
		for (int i = size - n; i < size; i++) {
			list.add(result.tasks.get(i));
		}
		for (int i = 0; i < size - n; i++) {
			list.add(result.tasks.get(i));
		}

		result.tasks = list;
	}

	/**
	 * 激活单据
	 * 
	 * @param groupAlias
	 * @param arg
	 */
	public final CommandResult doActiveRecord(String groupAlias, CommandArg arg) {
		// An unknown alias returns null. Otherwise activation is handled by the group's main data
		// source.
		logInfo("doActiveRecord", groupAlias, null, null, null);

		FormDataSourceGroup group = formDataSources.groups.get(groupAlias);
		if (group == null) {
			return null;
		}
		FormDataSource mainSource = group.mainSource;
		return mainSource.activeRecord(arg);
	};

	/**
	 * 判定是否是可以列入listMethods参数中的方法,前提是方法仅为public或仅为protected,且参数中包含CommandArg类型
	 * 
	 * @param method
	 * @return true为可行,false为不可行
	 */
	private boolean isCmd(Method method) {
		// The modifiers must equal exactly PUBLIC or exactly PROTECTED. Any extra modifier, as in
		// public final or public static, excludes the method. The method also needs at least one
		// CommandArg parameter.
		if (method == null) {
			return false;
		}

		// 方法修饰符只有public或只有protected时判定为true
		if (!(method.getModifiers() == Modifier.PUBLIC || method.getModifiers() == Modifier.PROTECTED)) {
			return false;
		}

		// 参数需要包含CommandArg类型的参数
		Class[] parms = method.getParameterTypes();
		boolean hasArg = false;
		for (Class<?> parm : parms) {
			if (parm.equals(CommandArg.class)) {
				hasArg = true;
				break;
			}
		}
		if (!hasArg) {
			return false;
		}

		return true;
	}

	/**
	 * 初始化FormDataSources的方法
	 */
	private void initListMethods_FormDataSources() {
		// A form without data sources adds no entries here.
		if (this.formDataSources == null) {
			return;
		}
		// Only methods declared on each main source's own class are taken here, and they are added
		// without a name check. Inherited layers follow through initListMethods_super.
		for (FormDataSourceGroup group : formDataSources.groups.values()) {
			// 获取当前(DravedorForm或FormDataSource)的所有方法信息
			Method[] methods = group.mainSource.getClass()
					.getDeclaredMethods();

			// 处理doXXX方法
			for (Method method : methods) {
				if (this.isCmd(method)) {
					CommandArgMethodInfo mi = new CommandArgMethodInfo();
					mi.setInfo(group.mainSource, method);
					listMethods.add(mi);
				}
			}

			// 处理根据MethodName的集中处理策略
			initListMethods_super(listMethods, group.mainSource, group.mainSource.getClass());

			// linkActive
			if (!CommandArgMethodInfo.isInList(listMethods, group.groupAlias
					+ ".linkActive")) {
				CommandArgMethodInfo mi = new CommandArgMethodInfo();
				mi.methodName = group.groupAlias + ".linkActive";
				mi.setAutoDefault(this);
				listMethods.add(mi);
			}
			// lookupRefresh
			if (!CommandArgMethodInfo.isInList(listMethods, group.groupAlias
					+ ".lookupRefresh")) {
				CommandArgMethodInfo mi = new CommandArgMethodInfo();
				mi.methodName = group.groupAlias + ".lookupRefresh";
				mi.setAutoDefault(this);
				listMethods.add(mi);
			}

			// executeQuery
			if (!CommandArgMethodInfo.isInList(listMethods, group.groupAlias
					+ ".executeQuery")) {
				CommandArgMethodInfo mi = new CommandArgMethodInfo();
				mi.methodName = group.groupAlias + ".executeQuery";
				mi.setAutoDefault(this);
				listMethods.add(mi);
			}
			// clientActiveRecord
			if (!CommandArgMethodInfo.isInList(listMethods, group.groupAlias
					+ ".clientActiveRecord")) {
				CommandArgMethodInfo mi = new CommandArgMethodInfo();
				mi.methodName = group.groupAlias + ".clientActiveRecord";
				mi.setAutoDefault(this);
				listMethods.add(mi);
			}
			// 处理OutPut的QueryTable中的modifiedField_xxx方法
			if (group.queryTable.queryJoins != null) {
				for (QueryTable qt : group.queryTable.queryJoins) {
					if (qt.output && qt.queryRelations != null) {
						for (QueryRelationItem qri : qt.queryRelations) {
							if (qri.relatedFieldName != null) {
								String _name = group.mainSource.alias
										+ ".modifiedField_"
										+ qri.relatedFieldName.replaceAll("[.]",
												"_");
								if (CommandArgMethodInfo.isInList(listMethods,
										_name)) {
									continue;
								}

								CommandArgMethodInfo mi = new CommandArgMethodInfo();
								mi.methodName = _name;
								mi.setAutoDefault(this);
								listMethods.add(mi);
							}
						}
					}
				}
			}
			// 处理Lookup的QueryHqlObject中的modifiedField_xxx方法
			if (group.mainSource.lookupQho != null) {
				// Each field with a lookup query object gains a modifiedField_ entry, using the
				// same naming and duplicate check.
				for (String fieldName : group.mainSource.lookupQho.keySet()) {
					String _name = group.mainSource.alias
							+ ".modifiedField_"
							+ fieldName.replaceAll("[.]", "_");
					if (CommandArgMethodInfo.isInList(listMethods, _name)) {
						continue;
					}

					CommandArgMethodInfo mi = new CommandArgMethodInfo();
					mi.methodName = _name;
					mi.setAutoDefault(this);
					listMethods.add(mi);
				}
			}
			// 处理DataTip的QueryHqlObject中的dataTip_xxx方法
			if (group.mainSource.dataTipQho != null) {
				// Each field with a data-tip query object gains a dataTip_ entry, using the same
				// naming and duplicate check.
				for (String fieldName : group.mainSource.dataTipQho.keySet()) {
					String _name = group.mainSource.alias
							+ ".dataTip_"
							+ fieldName.replaceAll("[.]", "_");
					if (CommandArgMethodInfo.isInList(listMethods, _name)) {
						continue;
					}

					CommandArgMethodInfo mi = new CommandArgMethodInfo();
					mi.methodName = _name;
					mi.setAutoDefault(this);
					listMethods.add(mi);
				}
			}

		}
	}

	/**
	 * 初始化更低一层的类的方法
	 */
	private void initListMethods_super(List<CommandArgMethodInfo> listMethods,
			Object instance, Class<?> cls) {
		// Each call scans the class two levels above cls, then recurses from there. The direct
		// superclass of cls is not scanned here. The recursion stops once that class is
		// DravedorForm or FormDataSource. For example, a class whose grandparent is DravedorForm
		// adds nothing.
		Class<?> lowerLayerClass = cls.getSuperclass().getSuperclass();

		// 结束递归处理
		if (lowerLayerClass.equals(DravedorForm.class)
				|| lowerLayerClass.equals(FormDataSource.class)) {
			return;
		}

		// 获取当前(DravedorForm或FormDataSource)的所有方法信息
		Method[] methods = lowerLayerClass.getDeclaredMethods();

		// 处理doXXX方法
		for (Method method : methods) {
			if (this.isCmd(method)) {
				// Names already listed are skipped, so an entry gathered earlier is kept over a
				// same-named method found in a lower layer.
				if (CommandArgMethodInfo.isInList(listMethods, method.getName())) {
					continue;
				}

				CommandArgMethodInfo mi = new CommandArgMethodInfo();
				mi.setInfo(instance, method);
				listMethods.add(mi);
			}
		}

		initListMethods_super(listMethods, instance, lowerLayerClass);
	}

	/**
	 * 初始化所有动作方法到listMethods中
	 */
	private void initListMethods() {
		// The list is rebuilt in a fixed order: own declared methods, lower layers, the standard
		// form events, string-editor defaults, then data-source entries. Because of the name
		// checks, the earliest entry for a name wins.
		listMethods = new ArrayList<CommandArgMethodInfo>();
		// 获取当前(DravedorForm或FormDataSource)的所有方法信息
		Method[] methods = getClass().getDeclaredMethods();

		// 处理doXXX方法
		for (Method method : methods) {
			if (isCmd(method)) {
				CommandArgMethodInfo mi = new CommandArgMethodInfo();
				mi.setInfo(this, method);
				listMethods.add(mi);
			}
		}

		// 处理根据MethodName的集中处理策略
		initListMethods_super(listMethods, this, getClass());

		// 处理指定beforeInit
		if (!CommandArgMethodInfo.isInList(listMethods, "beforeInit")) {
			CommandArgMethodInfo mi = new CommandArgMethodInfo();
			mi.methodName = "beforeInit";
			mi.setAutoDefault(this);
			listMethods.add(mi);
		}

		// 处理指定afterInit
		if (!CommandArgMethodInfo.isInList(listMethods, "afterInit")) {
			CommandArgMethodInfo mi = new CommandArgMethodInfo();
			mi.methodName = "afterInit";
			mi.setAutoDefault(this);
			listMethods.add(mi);
		}

		// 处理指定formClosing
		if (!CommandArgMethodInfo.isInList(listMethods, "formClosing")) {
			CommandArgMethodInfo mi = new CommandArgMethodInfo();
			mi.methodName = "formClosing";
			mi.setAutoDefault(this);
			listMethods.add(mi);
		}

		// 处理指定formClosed
		if (!CommandArgMethodInfo.isInList(listMethods, "formClosed")) {
			CommandArgMethodInfo mi = new CommandArgMethodInfo();
			mi.methodName = "formClosed";
			mi.setAutoDefault(this);
			listMethods.add(mi);
		}

		// 处理指定lookupRefresh
		if (!CommandArgMethodInfo.isInList(listMethods, "lookupRefresh")) {
			CommandArgMethodInfo mi = new CommandArgMethodInfo();
			mi.methodName = "lookupRefresh";
			mi.setAutoDefault(this);
			listMethods.add(mi);
		}

		// 处理字符型的Lookup
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(
				formId);
		List<GOT_Form.FormDesign.FormItem_EditorString> formItemStringEditors = form
				.getFormDesign().getFormItemsByType(
						GOT_Form.FormDesign.FormItem_EditorString.class);
		// A string editor that extends a GOT_DataTypeString gains default lookup_, modifiedEditor_
		// and dataTip_ entries named after the editor. Each has fetchOption set and editors set to
		// all.
		for (GOT_Form.FormDesign.FormItem_EditorString formItemStringEditor : formItemStringEditors) {
			GOT_Entity refEntity = ObjectContainer.getInstance(
					GOTManager.class).getEntity(
					formItemStringEditor.getExtendsRefEntityId());
			if (refEntity instanceof GOT_DataTypeString) {
				String formItemName = formItemStringEditor.getName();

				// 处理lookup_方法
				if (!CommandArgMethodInfo.isInList(listMethods, "lookup_"
						+ formItemName)) {
					CommandArgMethodInfo mi = new CommandArgMethodInfo();
					mi.methodName = "lookup_" + formItemName;
					mi.fetchOption = true;
					mi.editors = "all";
					mi.setAutoDefault(this);
					listMethods.add(mi);
				}

				// 处理modifiedEditor_方法
				if (!CommandArgMethodInfo.isInList(listMethods,
						"modifiedEditor_" + formItemName)) {
					CommandArgMethodInfo mi = new CommandArgMethodInfo();
					mi.methodName = "modifiedEditor_" + formItemName;
					mi.fetchOption = true;
					mi.editors = "all";
					mi.setAutoDefault(this);
					listMethods.add(mi);
				}

				// 处理dataTip_方法
				if (!CommandArgMethodInfo.isInList(listMethods, "dataTip_"
						+ formItemName)) {
					CommandArgMethodInfo mi = new CommandArgMethodInfo();
					mi.methodName = "dataTip_" + formItemName;
					mi.fetchOption = true;
					mi.editors = "all";
					mi.setAutoDefault(this);
					listMethods.add(mi);
				}
			}
		}
		// 处理FormDataSources中的方法
		this.initListMethods_FormDataSources();
	}

	/**
	 * 下拉列表打开(用于某个Editor的Lookup)
	 * 
	 * @param groupAlias
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	final public CommandResult doOpenLookup(String groupAlias,
			String fieldName, CommandArg arg) {
		// A null alias means a form-level editor, handled by a form openLookup_ method. Any other
		// alias is passed to the group.
		logInfo("doOpenLookup", groupAlias, fieldName, null, null);

		if (groupAlias == null) {
			return openLookup(fieldName, arg);
		}

		return formDataSources.groups.get(groupAlias).doOpenLookup(fieldName,
				arg);
	}

	/**
	 * 用户在画面中双击某行数据后进入下一个MainForm
	 * 
	 * <pre>
	 * 参数:
	 * groupAlias:数据源分组别名,为null时调用当前Form的mainForm_xxx方法
	 * fieldName:字段名
	 * commandArg:命令参数
	 * openMainFormArg:打开MainForm的参数
	 * </pre>
	 */
	final public OpenMainFormArg doMainForm(String groupAlias, String fieldName,
			CommandArg commandArg, OpenMainFormArg openMainFormArg) {
		logInfo("doMainForm", groupAlias, fieldName, null, null);
		if (groupAlias == null) {
			try {
				// Uses the same dot-to-underscore naming as dataTip, with a mainForm_ prefix. A
				// missing method yields null, so no form is opened.
				Method method = getClass().getMethod(
						"mainForm_" + fieldName.replace('.', '_'),
						new Class[] { CommandArg.class, OpenMainFormArg.class });
				return (OpenMainFormArg) method.invoke(this, new Object[] {
						commandArg, openMainFormArg });
			} catch (NoSuchMethodException e) {
				return null;
			} catch (Exception e) {
				if (e instanceof ERPException) {
					throw (ERPException) e;
				}
				if (e instanceof InvocationTargetException) {
					InvocationTargetException ite = (InvocationTargetException) e;
					Throwable t = ite.getTargetException();
					if (t instanceof ERPException) {
						throw (ERPException) t;
					}
					throw new ERPException(t);
				}
				throw new ERPException("进入MainForm时出现错误", e);
			}
		}

		return formDataSources.groups.get(groupAlias).doMainForm(fieldName,
				commandArg, openMainFormArg);

	}

	/**
	 * 下拉表格返回时触发
	 * 
	 * @param gridName
	 * @param arg
	 * @return
	 */
	final public CommandResult doLookupSelect(String gridName, CommandArg arg) {
		logInfo("doLookupSelect", null, null, gridName, null);
		try {
			// The grid name is used unchanged in the lookupSelect_ handler name. A missing handler
			// yields null, and handler errors are wrapped with a lookup-return message.
			Method method = getClass().getMethod("lookupSelect_" + gridName,
					new Class[] { CommandArg.class });
			return (CommandResult) method.invoke(this, new Object[] { arg });
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}

			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				}
				throw new ERPException("下拉表格返回时出现错误", t);
			}
			throw new ERPException("下拉表格返回时出现错误", e);
		}

	}

	/**
	 * Returns null for a form without data sources. Otherwise it returns whatever the alias lookup
	 * yields.
	 */
	public FormDataSource formDataSource(String alias) {
		if (formDataSources == null) {
			return null;
		}

		return formDataSources.getDataSourceByAlias(alias);
	}
}
