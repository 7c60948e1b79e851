/*
 * CommandResult collects an ordered list of CommandTask entries, each holding a command name plus
 * an optional control, editor or group and an argument. Every public helper goes through addTask,
 * which appends to the public tasks list, and then chains setters on the returned task, so tasks
 * keep the order in which the helpers were called. A few helpers check metadata from GOTManager,
 * taken from ObjectContainer, before queuing, and throw without adding anything when the check
 * fails. Others reshape their argument first: they turn date and time values into strings, split
 * component values into one task per item, lower-case map keys, or read records through a form's
 * doRecordRestore. A result can also carry another CommandResult as a nested argument.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.clipboard.Clipboard;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.dialog.Dialog;
import dravedor.erp.gotmodel.form.formlookup.FormLookup;
import dravedor.erp.gotmodel.form.formlookup.FormLookupReturnField;
import dravedor.erp.gotmodel.form.plugins.radio.RadioRefreshArg;
import dravedor.erp.gotmodel.form.plugins.tree.TreeRefreshArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormType;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * 服务端命令
 */
public class CommandResult implements Serializable {
	private static final long serialVersionUID = 1L;

	// 任务列表
	public List<CommandTask> tasks = new ArrayList<>();

	/**
	 * 增加一个任务命令
	 * 
	 * @param cmd
	 *            命令名称
	 */
	@Deprecated
	public CommandTask addTask(String cmd) {
		// Every helper ends up here. The task is appended before it is returned, so it stays
		// queued even if the caller ignores the return value. Later setters on the returned task
		// change the queued entry, because the list holds the same reference.
		CommandTask task = new CommandTask();
		task.cmd = cmd;
		tasks.add(task);
		return task;
	}

	/**
	 * 增加一个任务命令
	 * 
	 * @param cmd
	 *            命令名称
	 * @param arg
	 *            参数
	 */
	@Deprecated
	public CommandTask addTask(String cmd, Object arg) {
		// Same as the one-argument overload, except that the argument is stored directly instead
		// of through setArg.
		CommandTask task = new CommandTask();
		task.cmd = cmd;
		task.arg = arg;
		tasks.add(task);
		return task;
	}

	/**
	 * 清空task
	 */
	public CommandResult clearTasks() {
		// Assigns a new list instead of clearing the old one, so any outside reference to the
		// previous list still sees the old tasks. Returns this so calls can be chained.
		tasks = new ArrayList<>();
		return this;
	}

	/**
	 * 增加一个alert命令
	 * 
	 * @param info
	 *            信息
	 */
	public CommandTask alert(String info) {
		// The argument is attached through setArg on the task that addTask returns.
		return addTask("alert").setArg(info);
	}

	/**
	 * 增加一个fadeInfo命令
	 * 
	 * @param info
	 *            信息
	 */
	public CommandTask fadeInfo(String info) {
		// Both fadeInfo overloads queue the same command name. Only the argument type differs: a
		// plain string here, a FadeInfoArg below.
		return addTask("fadeInfo").setArg(info);
	}

	/**
	 * 增加一个fadeInfo命令
	 * 
	 * @param fadeInfoArg
	 *            信息
	 */
	public CommandTask fadeInfo(FadeInfoArg fadeInfoArg) {
		// Same command name as the string overload, with a structured argument.
		return addTask("fadeInfo").setArg(fadeInfoArg);
	}

	/**
	 * 在页签打开指定Form
	 * 
	 * @param openFormArg
	 *            openFormArg
	 */
	public CommandTask openForm(OpenFormArg openFormArg) {
		// Fails first with NullPointerException and this message, before any field of the argument
		// is read.
		Objects.requireNonNull(openFormArg, "OpenFormArg不允许为空");

		// isBlank treats null, empty and whitespace-only ids as missing, so "  " is rejected the
		// same way as null.
		if (StringUtils.isBlank(openFormArg.menuItemId)) {
			throw new IllegalArgumentException("OpenFormArg未设置menuItemId");
		}

		// The menu item is looked up only to prove the id exists. It is otherwise unused, and the
		// argument is queued unchanged.
		GOT_MenuItem menuItem = ObjectContainer.getInstance(GOTManager.class).getMenuItem(openFormArg.menuItemId);
		if (menuItem == null) {
			throw new IllegalArgumentException(
					String.format("OpenFormArg设置的menuItemId【%s】无效", openFormArg.menuItemId));
		}

		// Reached only when the id is non-blank and resolves to a menu item.
		return addTask("openForm").setArg(openFormArg);
	}

	/**
	 * 打开指定的SubForm
	 * 
	 * @param openSubFormArg
	 *            openSubFormArg
	 */
	public CommandTask openSubForm(OpenSubFormArg openSubFormArg) {
		// There is no explicit null check here, unlike openForm. A null argument surfaces as
		// NullPointerException on this field read, and an unknown form id raises ERPException.
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(openSubFormArg.subFormId);
		if (form == null) {
			throw new ERPException(String.format("Form【%s】不存在", openSubFormArg.subFormId));
		}

		// Two form types pass, SubForm and WorkFlow. Every other type is rejected before any task
		// is queued.
		if (form.getFormType() != GOT_Property_FormType.SubForm && form.getFormType() != GOT_Property_FormType.WorkFlow) {
			throw new ERPException(String.format("Form【%s】不是SubForm类型，不允许通过OpenSubForm命令打开", openSubFormArg.subFormId));
		}

		// Reached only after the form exists and has one of the two accepted types.
		return addTask("openSubForm").setArg(openSubFormArg);
	}

	/**
	 * 打开工作流类型的Form
	 * 
	 * @param openMainFormArg
	 *            openMainFormArg
	 */
	public CommandTask openMainForm(OpenMainFormArg openMainFormArg) {
		// Same validation sequence as openForm: null check, blank check, then a menu item lookup.
		// Any failure leaves the task list unchanged.
		Objects.requireNonNull(openMainFormArg, "OpenMainFormArg不允许为空");

		if (StringUtils.isBlank(openMainFormArg.menuItemId)) {
			throw new IllegalArgumentException("OpenMainFormArg未设置menuItemId");
		}

		GOT_MenuItem menuItem = ObjectContainer.getInstance(GOTManager.class).getMenuItem(openMainFormArg.menuItemId);
		if (menuItem == null) {
			throw new IllegalArgumentException(
					String.format("OpenMainFormArg设置的menuItemId【%s】无效", openMainFormArg.menuItemId));
		}

		// The argument is queued unchanged once its menu item id resolves.
		return addTask("openMainForm").setArg(openMainFormArg);
	}

	/**
	 * 关闭Form，但需要得到客户端控制，因为客户端在关闭页签前会检测页签是否需要关闭
	 */
	public CommandTask closeForm() {
		// Queues "closeForm", which is a separate command name from "doCloseForm" below. Neither
		// carries an argument.
		return addTask("closeForm");
	}

	/**
	 * 执行关闭当前Form
	 */
	public CommandTask doCloseForm() {
		// Separate command name from closeForm, with no argument.
		return addTask("doCloseForm");
	}

	/**
	 * 新增记录，跟直接点击toolbar按钮相同。
	 * 在form
	 * Cmd方法中，如果直接调用doRecordNew方法，并不能触发关联对象的active事件，如果调用本方法，可以使跟直接点击toolbar按钮相同的效果
	 */
	public CommandTask recordNew() {
		// Carries no argument; only the command name distinguishes it.
		return addTask("recordNew");
	}

	/**
	 * 保存记录，跟直接点击toolbar按钮相同。
	 * 在form
	 * Cmd方法中，如果直接调用doRecordSave方法，并不能触发关联对象的字段关联的active事件，如果调用本方法，可以使跟直接点击toolbar按钮相同的效果
	 */
	public CommandTask recordSave() {
		// Carries no argument.
		return addTask("recordSave");
	}

	/**
	 * 删除记录，跟直接点击toolbar按钮相同。
	 * 在form
	 * Cmd方法中，如果直接调用doRecordDelete方法，并不能触发关联对象的active事件，如果调用本方法，可以使跟直接点击toolbar按钮相同的效果
	 */
	public CommandTask recordDelete() {
		// Carries no argument.
		return addTask("recordDelete");
	}

	/**
	 * 恢复记录，跟直接点击toolbar按钮相同。
	 * 在form
	 * Cmd方法中，如果直接调用doRecordRestore方法，并不能触发关联对象的active事件，如果调用本方法，可以使跟直接点击toolbar按钮相同的效果
	 */
	public CommandTask recordRestore() {
		// recordRestore and doRecordRestore share the command name "recordRestore". The boolean
		// argument alone tells them apart: true here, false in doRecordRestore.
		return addTask("recordRestore").setArg(true);
	}

	/**
	 * 执行恢复记录的操作
	 */
	public CommandTask doRecordRestore() {
		// Same command name as recordRestore, but the argument is false.
		return addTask("recordRestore").setArg(false);
	}

	/**
	 * 将map值的DateTime、Date、Time类型值转成string
	 *
	 * @param map
	 *            原始map
	 * @return 返回处理后的map
	 */
	private Map<String, Object> convertDateTime2String(Map<String, Object> map) {
		// A null map gives null, which becomes the task argument. Values are replaced in place, so
		// the caller's own map is modified and the same instance is returned.
		if (map == null) {
			return null;
		}
		// Putting a new value for a key that already exists does not change the structure of a
		// HashMap, so updating while iterating keySet does not throw. A read-only map would fail
		// on put.
		for (String key : map.keySet()) {
			map.put(key, convertDateTime2String(key, map.get(key)));
		}
		return map;
	}

	/**
	 * 将时间类型的对象转为String类型
	 *
	 * @param fieldName
	 *            字段名称
	 * @param value
	 *            字段值
	 * @return 若为DateTime、Date、Time类型，返回其 String 表示形式，否则返回原值
	 */
	private Object convertDateTime2String(String fieldName, Object value) {
		Object result;
		// java.sql.Date, Time and Timestamp all extend java.util.Date, so they must be tested
		// before the generic java.util.Date branch. Otherwise they would fall into the name-based
		// guess.
		if (value instanceof Date) {
			result = DataTypeHelper.castToString(DravedorDataType.TypeDate, value);
		} else if (value instanceof Time) {
			result = DataTypeHelper.castToString(DravedorDataType.TypeTime, value);
		} else if (value instanceof Timestamp) {
			result = DataTypeHelper.castToString(DravedorDataType.TypeDateTime, value);
		} else if (value instanceof java.util.Date) {
			// The check is case-sensitive. For a plain java.util.Date, "startTime" becomes
			// TypeTime, while "starttime" or "birthday" become TypeDate. A plain java.util.Date
			// never becomes TypeDateTime, and a null fieldName throws NullPointerException only in
			// this branch.
			if (fieldName.indexOf("Time") == -1) { // 字段名不包含Time，识别为Date
				result = DataTypeHelper.castToString(DravedorDataType.TypeDate, value);
			} else { // 包含Time，识别为Time
				result = DataTypeHelper.castToString(DravedorDataType.TypeTime, value);
			}
		} else {
			// Every other value, including null, passes through unchanged.
			result = value;
		}
		return result;
	}

	/**
	 * 对一个字段赋值
	 *
	 * @param fieldName
	 *            字段名称
	 * @param value
	 *            赋予的值
	 * @return 组件类型的值逐项赋值后返回null
	 */
	public CommandTask writeField(String fieldName, Object value) {
		// A component value is split into one writeField task per item of its data type instead of
		// one task for the whole object.
		if (value instanceof DravedorComponent) {
			// The data type id comes from the value's class, so subclasses resolve by their own
			// class.
			String dataTypeId = GOTHelper.getEntityId(value.getClass());
			// The cast assumes the id of a DravedorComponent class resolves to a
			// GOT_DataTypeComponent. Any other type throws ClassCastException, and an unknown id
			// makes getArrayItems throw NullPointerException.
			GOT_DataTypeComponent dataType = (GOT_DataTypeComponent) ObjectContainer.getInstance(GOTManager.class)
					.getDataType(dataTypeId);
			// If the data type has no items, no task is queued at all, and null is still returned.
			List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataType.getArrayItems();
			for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
				// Item controls are named with a dot separator. For example, field "amount" with
				// items x and y queues "amount.x" and "amount.y".
				String fieldItemName = String.format("%s.%s", fieldName, arrayItem.getName());
				// Item values are not passed through the date/time conversion that the scalar
				// branch applies.
				Object arrayItemValue = DataTypeHelper.getComponentItemValue((DravedorComponent) value,
						arrayItem.getName());
				addTask("writeField").setControl(fieldItemName).setArg(arrayItemValue);
			}
			// Returns null because several tasks may have been queued. Callers must not chain
			// setters after a component write.
			return null;
		} else {
			// A scalar value is converted using the field name, then sent as a single task with
			// the field name as control.
			value = convertDateTime2String(fieldName, value);
			return addTask("writeField").setControl(fieldName).setArg(value);
		}
	}

	/**
	 * 对一批字段赋值
	 *
	 * @param map
	 *            数据源（key为ControlName,value为赋予的值）
	 */
	public CommandTask writeField(Map<String, Object> map) {
		// The batch form queues one task with no control, and the map keys name the controls.
		// Component values inside the map are not expanded into items.
		map = convertDateTime2String(map);
		return addTask("writeField").setArg(map);
	}

	/**
	 * 对一个字段赋值。和writeField不同，本方法如果字段有关联active事件，会触发active事件的逻辑
	 * 
	 * @param fieldName
	 *            字段名称
	 * @param value
	 *            赋予的值
	 */
	public CommandTask doWriteField(String fieldName, Object value) {
		// Unlike writeField, there is no component expansion, so a DravedorComponent value is sent
		// as a single argument.
		value = convertDateTime2String(fieldName, value);
		return addTask("doWriteField").setControl(fieldName).setArg(value);
	}

	/**
	 * 对一批字段赋值。和writeField不同，本方法如果字段有关联active事件，会触发active事件的逻辑。
	 * 本方法只支持直接显示在窗体上的字段，如果想修改列表中的字段，需要调用writeEditor命令
	 *
	 * @param map
	 *            数据源（key为ControlName,value为赋予的值）
	 */
	public CommandTask doWriteField(Map<String, Object> map) {
		// Converts the caller's map in place, then queues a single task.
		map = convertDateTime2String(map);
		return addTask("doWriteField").setArg(map);
	}

	/**
	 * 对一个字段赋值
	 *
	 * @param editorName
	 *            字段名称
	 * @param value
	 *            赋予的值
	 */
	public CommandTask writeEditor(String editorName, Object value) {
		// Mirrors writeField's component split but under the "writeEditor" command name.
		if (value instanceof DravedorComponent) {
			String dataTypeId = GOTHelper.getEntityId(value.getClass());
			GOT_DataTypeComponent dataType = (GOT_DataTypeComponent) ObjectContainer.getInstance(GOTManager.class)
					.getDataType(dataTypeId);
			List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataType.getArrayItems();
			for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
				// Editor items use an underscore separator instead of a dot. For example, editor
				// "price" with items x and y gives "price_x" and "price_y".
				String editorItemName = String.format("%s_%s", editorName, arrayItem.getName());
				Object arrayItemValue = DataTypeHelper.getComponentItemValue((DravedorComponent) value,
						arrayItem.getName());
				addTask("writeEditor").setControl(editorItemName).setArg(arrayItemValue);
			}
			// Returns null after queuing the per-item tasks, the same as writeField.
			return null;
		} else {
			// Scalar path: date conversion keyed on the editor name, then one task.
			value = convertDateTime2String(editorName, value);
			return addTask("writeEditor").setControl(editorName).setArg(value);
		}
	}

	/**
	 * 对一批字段赋值
	 *
	 * @param map
	 *            数据源（key为ControlName,value为赋予的值）
	 */
	public CommandTask writeEditor(Map<String, Object> map) {
		// One task for the whole map, converted in place, with no control set.
		map = convertDateTime2String(map);
		return addTask("writeEditor").setArg(map);
	}

	/**
	 * 对一个字段赋值。和writeField不同，本方法如果字段有关联active事件，会触发active事件的逻辑
	 *
	 * @param editorName
	 *            字段名称
	 * @param value
	 *            赋予的值
	 */
	public CommandTask doWriteEditor(String editorName, Object value) {
		// No component expansion here; only the date conversion is applied.
		value = convertDateTime2String(editorName, value);
		return addTask("doWriteEditor").setControl(editorName).setArg(value);
	}

	/**
	 * 对一批字段赋值。和writeField不同，本方法如果字段有关联active事件，会触发active事件的逻辑
	 *
	 * @param map
	 *            数据源（key为ControlName,value为赋予的值）
	 */
	public CommandTask doWriteEditor(Map<String, Object> map) {
		// Same conversion as the other batch writers, under the "doWriteEditor" command.
		map = convertDateTime2String(map);
		return addTask("doWriteEditor").setArg(map);
	}

	/**
	 * 对一个图像控件赋值
	 * 
	 * @param controlName
	 *            控件名称
	 * @param url
	 *            URL路径，如："downloadWorkflowImage?procdefId=xxx&nodeId=xxx"
	 */
	public CommandTask writeImage(String controlName, String url) {
		// The URL is passed as given, with no encoding applied.
		return addTask("writeImage").setControl(controlName).setArg(url);
	}

	/**
	 * 对一批图像赋值
	 * 
	 * @param map
	 *            数据源（key为ControlName,value为赋予的URL，参照writeImage(controlName,url)说明）
	 */
	public CommandTask writeImage(Map<String, String> map) {
		// Batch form: the map keys are control names and the values are URLs, with no control set
		// on the task.
		return addTask("writeImage").setArg(map);
	}

	/**
	 * 刷新插件控件
	 * 不建议此重载方法，建议使用特定的插件Command，如 {@link #refreshPlugin_Tree(String, TreeRefreshArg)}、
	 * {@link #refreshPlugin_Radio(String, RadioRefreshArg)}
	 *
	 * @param pluginName
	 *            插件名称
	 * @param pluginArg
	 *            刷新参数，如：TreeRefreshArg
	 */
	public CommandTask refreshPlugin(String pluginName, Object pluginArg) {
		// All four refresh helpers queue the same "refreshPlugin" command with the plugin name as
		// control. The typed overloads only narrow the argument type.
		return addTask("refreshPlugin").setControl(pluginName).setArg(pluginArg);
	}

	/**
	 * 刷新树插件控件
	 *
	 * @param treePluginName
	 *            控件名称
	 * @param treeRefreshArg
	 *            树插件刷新参数，如：{@link TreeRefreshArg}
	 */
	public CommandTask refreshPlugin_Tree(String treePluginName, TreeRefreshArg treeRefreshArg) {
		// Same command as refreshPlugin; only the argument type is fixed.
		return addTask("refreshPlugin").setControl(treePluginName).setArg(treeRefreshArg);
	}

	/**
	 * 刷新单选按钮控件
	 *
	 * @param radioPluginName
	 *            单选按钮控件名称
	 * @param radioRefreshArg
	 *            单选按钮插件刷新参数，如：{@link RadioRefreshArg}
	 */
	public CommandTask refreshPlugin_Radio(String radioPluginName, RadioRefreshArg radioRefreshArg) {
		// Same command as refreshPlugin; only the argument type is fixed.
		return addTask("refreshPlugin").setControl(radioPluginName).setArg(radioRefreshArg);
	}

	/**
	 * 刷新Html插件控件
	 *
	 * @param htmlPluginName
	 *            html插件名称
	 * @param htmlRefreshArg
	 *            html插件刷新参数，如：{@link HtmlRefreshArg}
	 */
	public CommandTask refreshPlugin_Html(String htmlPluginName, HtmlRefreshArg htmlRefreshArg) {
		// Same command as refreshPlugin; only the argument type is fixed.
		return addTask("refreshPlugin").setControl(htmlPluginName).setArg(htmlRefreshArg);
	}

	/**
	 * 执行数据查询
	 */
	public CommandTask executeQuery() {
		// Carries neither a control nor an argument.
		return addTask("executeQuery");
	}

	/**
	 * 拉取所有数据
	 */
	public CommandTask fetchAll() {
		// Carries neither a control nor an argument.
		return addTask("fetchAll");
	}

	/**
	 * 将当前form展示在最上层
	 */
	public CommandTask restoreParent() {
		// Shares the command name "restoreParent" with doRestoreParent. The argument is true here
		// and false there.
		return addTask("restoreParent").setArg(true);
	}

	/**
	 * 执行将当前form展示在最上层
	 */
	public CommandTask doRestoreParent() {
		// Same command as restoreParent, with the argument false.
		return addTask("restoreParent").setArg(false);
	}

	/**
	 * 后台下载资源文件，接收服务器资源文件下载并展示。供客户端调用。
	 * 
	 * @param url
	 *            需要下载的资源统一资源标识符
	 */
	public CommandTask openResource(String url) {
		// The URL string is the whole argument.
		return addTask("openResource").setArg(url);
	}

	public CommandTask openURL(OpenURLArg openURLArg) {
		// Queues the supplied OpenURLArg as it is.
		return addTask("openURL").setArg(openURLArg);
	}

	public CommandTask openURL(String openURL) {
		// Wraps the plain string in a new OpenURLArg, so the argument has the same type as in the
		// other overload.
		return addTask("openURL").setArg(new OpenURLArg(openURL));
	}

	/**
	 * 执行其他form的方法，资源命令，只可执行@FormCmd标识的方法
	 * 
	 * @param methodName
	 *            方法名称
	 */
	public CommandTask formCmd(String methodName) {
		// The argument is the bare method name. The two-argument overload instead sends a map,
		// which is how the two call forms differ.
		return addTask("formCmd").setArg(methodName);
	}

	/**
	 * 执行其他form的方法，重载方法，只可执行标识@FormCmd且方法类型为FormCmdMethodType.OneParameter的方法
	 * 
	 * @param methodName
	 *            方法名称
	 * @param methodArg
	 *            参数
	 */
	public CommandTask formCmd(String methodName, Object methodArg) {
		// The map always holds both keys, "methodName" and "methodArg". A null methodArg is kept
		// as a key with a null value.
		Map<String, Object> map = new HashMap<>();
		map.put("methodName", methodName);
		map.put("methodArg", methodArg);
		return addTask("formCmd").setArg(map);
	}

	/**
	 * 后台执行一段js
	 * 
	 * @param js
	 *            javascript代码
	 */
	public CommandTask js(String js) {
		// The script text is queued as the argument without any change.
		return addTask("js").setArg(js);
	}

	/**
	 * 显示一个对话框
	 * 
	 * @param dialog
	 *            对话框
	 */
	public CommandTask showDialog(Dialog dialog) {
		// The Dialog object is the whole argument.
		return addTask("showDialog").setArg(dialog);
	}

	/**
	 * 控件是否显示
	 * 
	 * @param controlName
	 *            控件名称
	 * @param visible
	 *            boolean，true:显示；false:隐藏
	 */
	public CommandTask updateControlVisible(String controlName, boolean visible) {
		// This pattern is used throughout: the single-control form sets the control and a scalar
		// argument, while the map form leaves the control unset and keys the map by control name.
		return addTask("updateControlVisible").setControl(controlName).setArg(visible);
	}

	/**
	 * 控件是否显示
	 * 
	 * @param map
	 *            数据源（key为ControlName,value为赋予的值）
	 */
	public CommandTask updateControlVisible(Map<String, Boolean> map) {
		// Batch form: one task, with the map of control names to flags as the argument.
		return addTask("updateControlVisible").setArg(map);
	}

	/**
	 * 控件是否可编辑
	 * 
	 * @param allowEdit
	 *            boolean，true:可编辑；false:不可编辑
	 */
	public CommandTask updateControlAllowEdit(String controlName, boolean allowEdit) {
		// Single-control form with a boolean argument.
		return addTask("updateControlAllowEdit").setControl(controlName).setArg(allowEdit);
	}

	/**
	 * 控件是否可编辑
	 * 
	 * @param map
	 *            数据源（key为ControlName,value为赋予的值）
	 */
	public CommandTask updateControlAllowEdit(Map<String, Boolean> map) {
		// Batch form keyed by control name.
		return addTask("updateControlAllowEdit").setArg(map);
	}

	/**
	 * 更新控件名称
	 * 
	 * @param controlName
	 *            控件名称
	 * @param label
	 *            控件标签
	 */
	public CommandTask updateControlLabel(String controlName, String label) {
		// The new label text is the argument.
		return addTask("updateControlLabel").setControl(controlName).setArg(label);
	}

	/**
	 * 更新一系列控件名称
	 * 
	 * @param map
	 *            数据源（key为ControlName,value为赋予的值）
	 */
	public CommandTask updateControlLabel(Map<String, String> map) {
		// Batch form keyed by control name.
		return addTask("updateControlLabel").setArg(map);
	}

	/**
	 * 更新控件是否可以通过Ctrl+Tab键选中
	 * 
	 * @param controlName
	 *            控件名称
	 * @param skipTab
	 *            true:不可通过Ctrl+Tab键选中；false:可通过Ctrl+Tab键选中
	 */
	public CommandTask updateControlSkipTab(String controlName, boolean skipTab) {
		// true means the control is skipped.
		return addTask("updateControlSkipTab").setControl(controlName).setArg(skipTab);
	}

	/**
	 * 更新分组收起状态
	 * 
	 * @param controlName
	 *            分组名称
	 * @param open
	 *            ，true:打开；false:收起
	 */
	public CommandTask updateGroupCollapseState(String controlName, boolean open) {
		// true means open; the group name goes in the control slot.
		return addTask("updateGroupCollapseState").setControl(controlName).setArg(open);
	}

	/**
	 * 更新一批控件是否可以通过Ctrl+Tab键选中
	 * 
	 * @param map
	 *            数据源（key为ControlName,value为赋予的值）
	 */
	public CommandTask updateControlSkipTab(Map<String, Boolean> map) {
		// Batch form keyed by control name.
		return addTask("updateControlSkipTab").setArg(map);
	}

	/**
	 * 更新是否允许添加，一般用于点击add后，添加一条数据后
	 * 
	 * @param allowAdd
	 *            boolean，true:允许添加；false:不允许添加
	 */
	public CommandTask ds_AllowAdd(boolean allowAdd) {
		// The ds_ helpers carry only a boolean. No control or group is set on the task.
		return addTask("ds_AllowAdd").setArg(allowAdd);
	}

	/**
	 * 更新是否允许删除
	 * 
	 * @param allowDelete
	 *            boolean，true:允许删除；false:不允许删除
	 */
	public CommandTask ds_AllowDelete(boolean allowDelete) {
		// Boolean argument only, with no control or group.
		return addTask("ds_AllowDelete").setArg(allowDelete);
	}

	/**
	 * 更新是否允许查询
	 * 
	 * @param allowQuery
	 *            boolean，true:允许查询；false:不允许查询
	 */
	public CommandTask ds_AllowQuery(boolean allowQuery) {
		// Boolean argument only, with no control or group.
		return addTask("ds_AllowQuery").setArg(allowQuery);
	}

	/**
	 * 更新是否允许保存
	 * 
	 * @param allowSave
	 *            boolean，true:允许保存；false:不允许保存
	 */
	public CommandTask ds_AllowSave(boolean allowSave) {
		// Boolean argument only, with no control or group.
		return addTask("ds_AllowSave").setArg(allowSave);
	}

	/**
	 * 更新是否允许导出
	 * 
	 * @param allowExport
	 *            boolean，true:允许导出；false:不允许导出
	 */
	public CommandTask ds_AllowExport(boolean allowExport) {
		// Boolean argument only, with no control or group.
		return addTask("ds_AllowExport").setArg(allowExport);
	}

	/**
	 * 更新是否允许上传附件
	 * 
	 * @param allowAttachment
	 *            boolean，true:允许上传附件；false:不允许上传附件
	 */
	public CommandTask ds_AllowAttachment(boolean allowAttachment) {
		// Boolean argument only, with no control or group.
		return addTask("ds_AllowAttachment").setArg(allowAttachment);
	}

	/**
	 * 更新是否允许编辑，true表示数据网络可编辑，false表示数据网络只读
	 * 
	 * @param allowEdit
	 *            boolean，true:允许编辑；false:不允许编辑
	 */
	public CommandTask ds_AllowEdit(boolean allowEdit) {
		// Boolean argument only, with no control or group.
		return addTask("ds_AllowEdit").setArg(allowEdit);
	}

	/*
	 * 将Map记录的key首字母转为小写；若含GongqiRecord则原样返回
	 */
	private List<?> convertTmpRecords(List<?> listOrig) {
		// A null list gives a null argument on the queued task.
		if (listOrig == null) {
			return null;
		}

		// A new list of new maps is built, so the caller's list and maps are not modified on the
		// converting path.
		List<Map<String, Object>> list = new ArrayList<>();
		for (Object obj : listOrig) {
			// One DravedorRecord anywhere in the list makes the whole original list come back
			// unchanged. Maps converted before it are discarded, and mixed lists are not
			// converted. Any other non-Map element throws ClassCastException, and a null element
			// throws NullPointerException at keySet.
			if (obj instanceof DravedorRecord) {
				return listOrig;
			}

			// The cast is unchecked; it succeeds only for Map elements.
			Map<String, Object> mapOrig = (Map<String, Object>) obj;
			Map<String, Object> map = new HashMap<>();
			for (String key : mapOrig.keySet()) {
				// If two keys map to the same name after lowerFirst, the one iterated later wins,
				// and HashMap iteration order is unspecified.
				map.put(StringHelper.lowerFirst(key), mapOrig.get(key));
			}
			list.add(map);
		}

		// The result has the same order and the same element count as the input.
		return list;
	}

	/**
	 * 更新数据网络临时表
	 * 
	 * @param listOigi
	 *            数据源的数据，一般从数据网络中获得，数据的key一般工强化字段的alias，也可以是tableTransient的字段Field名称。
	 */
	public CommandTask tmpRecordAdd(List<?> listOigi) {
		// Both tmpRecord add and refresh apply the same key conversion. They differ only in
		// command name.
		return addTask("tmpRecordAdd").setArg(convertTmpRecords(listOigi));
	}

	public CommandTask tmpRecordRefresh(List<?> listOigi) {
		// Same conversion as tmpRecordAdd, under the "tmpRecordRefresh" command.
		return addTask("tmpRecordRefresh").setArg(convertTmpRecords(listOigi));
	}

	/**
	 * 删除数据网络临时表上的数据
	 * 
	 * @param queryTable
	 *            数据范围条件，如果QueryTable.queryItems为null，表示全部清空
	 */
	public CommandTask tmpRecordDelete(QueryTable queryTable) {
		// The QueryTable is queued unchanged as the argument.
		return addTask("tmpRecordDelete").setArg(queryTable);

	}

	/**
	 * 清空数据网络临时表上的数据
	 */
	public CommandTask tmpRecordClear() {
		// Carries no argument, unlike tmpRecordDelete.
		return addTask("tmpRecordClear");
	}

	/**
	 * 设置控件属性
	 * 
	 * @param itemPropertyArg
	 *            字段属性内容，参见 {@link FormItemPropertyArg}
	 */
	public CommandTask setFormItemPropertyArg(FormItemPropertyArg itemPropertyArg) {
		// Both overloads queue the command "setControlProperty". That name differs from the method
		// name, so search for this string, not the method name.
		return addTask("setControlProperty").setArg(itemPropertyArg);
	}

	/**
	 * 设置一批控件属性
	 * 
	 * @param itemPropertyArg
	 *            字段属性内容，参见 {@link FormItemPropertyArg}
	 */
	public CommandTask setFormItemPropertyArg(List<FormItemPropertyArg> itemPropertyArg) {
		// Same command as the single-item overload, with a list as the argument.
		return addTask("setControlProperty").setArg(itemPropertyArg);
	}

	/**
	 * 设置数据网络相关数据
	 *
	 * @param groupAlias
	 *            数据网络别名
	 * @param propetyName
	 *            属性名称
	 * @param value
	 *            属性值
	 */
	public CommandTask setFormDataSourceGroupProperty(String groupAlias, String propetyName, Object value) {
		// The argument is always a one-entry map from property name to value. The target group
		// travels separately through setGroup.
		Map<String, Object> map = new HashMap<>();
		map.put(propetyName, value);
		return addTask("setFormDataSourceGroupProperty").setGroup(groupAlias).setArg(map);
	}

	/**
	 * 更新数据网络查询条件
	 * 
	 * @param queryTable
	 *            查询条件
	 */
	public CommandTask updateQuery(QueryTable queryTable) {
		// The command name matches the method name here.
		return addTask("updateQuery").setArg(queryTable);
	}

	/**
	 * 更新页签表单查询条件
	 * 
	 * @param queryTable
	 *            查询条件
	 */
	public CommandTask updateFormQuery(QueryTable queryTable) {
		// The command name is "updateQueryForm", which differs from this method's name.
		return addTask("updateQueryForm").setArg(queryTable);
	}

	/**
	 * 更新当前使用条件
	 * 
	 * @param queryTable
	 *            查询条件
	 */
	public CommandTask updateCurrentQuery(QueryTable queryTable) {
		// The command name is "updateQueryCurrent", which differs from this method's name.
		return addTask("updateQueryCurrent").setArg(queryTable);
	}

	/**
	 * 激活当前记录。更新当前记录的active字段
	 */
	public CommandTask activeRecord() {
		// Carries no argument.
		return addTask("activeRecord");
	}

	/**
	 * 展示图片控件
	 * 
	 * @param path
	 *            图片URL路径
	 */
	public CommandTask showImage(String path) {
		// Both showImage overloads queue the same command. The argument is either a path string or
		// raw bytes.
		return addTask("showImage").setArg(path);
	}

	/**
	 * 展示图片控件
	 * 
	 * @param bytes
	 *            图片字节流
	 */
	public CommandTask showImage(byte[] bytes) {
		// The byte array is stored by reference, so later changes to it by the caller are visible
		// in the queued task.
		return addTask("showImage").setArg(bytes);
	}

	/**
	 * 文件上传控件
	 * 
	 * @param fileUploadArg
	 *            文件上传请求
	 */
	public CommandTask fileUpload(FileUploadArg fileUploadArg) {
		// Queues the supplied argument as it is.
		return addTask("fileUpload").setArg(fileUploadArg);
	}

	/**
	 * 文件上传控件
	 * 
	 * @param url
	 *            上传路径（远程服务器URL），为GET请求
	 */
	public CommandTask fileUpload(String url) {
		// The URL is passed to FileUploadArg without encoding.
		FileUploadArg arg = new FileUploadArg(url);
		return addTask("fileUpload").setArg(arg);
	}

	/**
	 * 文件上传控件
	 * 
	 * @param url
	 *            上传路径（远程服务器URL），为GET请求
	 * @param title
	 *            标题
	 * @param info
	 *            描述
	 */
	public CommandTask fileUpload(String url, String title, String info) {
		try {
			// Only this overload URL-encodes the URL, in form encoding. For example, "a b/c"
			// becomes "a+b%2Fc". UTF-8 is a charset every JVM must support, so the catch exists
			// only to satisfy the checked exception.
			FileUploadArg arg = new FileUploadArg(URLEncoder.encode(url, "UTF-8"), title, info);
			return addTask("fileUpload").setArg(arg);
		} catch (UnsupportedEncodingException e) {
			throw new ERPException("添加文件文件上传命令失败", e);
		}

	}

	/**
	 * 文件上传控件，回调函数
	 * 
	 * @param url
	 *            远程服务器URL，为GET请求
	 * @param title
	 *            标题
	 * @param info
	 *            描述
	 * @param callBack
	 *            上传完成后执行回调函数 的js代码，js中如有 变量更新操作，需调用window.parent.updateVar()
	 */
	public CommandTask fileUpload(String url, String title, String info, String callBack) {
		// Unlike the three-argument overload, this one does not encode the URL. The callback is
		// assigned after construction.
		FileUploadArg arg = new FileUploadArg(url, title, info);
		arg.callBack = callBack;
		return addTask("fileUpload").setArg(arg);
	}

	/**
	 * 文件下载控件
	 * 
	 * @param url
	 *            下载路径（远程服务器URL），为POST请求
	 */
	public CommandTask fileDownload(String url) {
		// The plain string overload sends the URL itself as the argument.
		return addTask("fileDownload").setArg(url);
	}

	/**
	 * 文件下载控件
	 * 
	 * @param downLoadArg
	 *            文件下载请求
	 */
	public CommandTask fileDownload(DownLoadArg downLoadArg) {
		// Queues the structured download argument as it is.
		return addTask("fileDownload").setArg(downLoadArg);
	}

	/**
	 * 对RecordConditionTask的条件值和参数值赋值
	 * 
	 * @param recordConditionTask
	 */
	public CommandTask bindRecordConditionTask(RecordConditionTask recordConditionTask) {
		// Both overloads queue the command "setRecordConditionTask", whatever the method is
		// called.
		return addTask("setRecordConditionTask").setArg(recordConditionTask);
	}

	/**
	 * 对RecordConditionTask的条件值和参数值赋值
	 * 
	 * @param recordConditionTasks
	 */
	public CommandTask bindRecordConditionTask(List<RecordConditionTask> recordConditionTasks) {
		// Same command as the single overload, with a list as the argument.
		return addTask("setRecordConditionTask").setArg(recordConditionTasks);
	}

	/**
	 * 对FormParamConditionTask参数赋值
	 * 
	 * @param formParamConditionTask
	 */
	public CommandTask setFormParamConditionTask(FormParamConditionTask formParamConditionTask) {
		// The single object is the argument.
		return addTask("setFormParamConditionTask").setArg(formParamConditionTask);
	}

	/**
	 * 对FormParamConditionTask参数赋值
	 * 
	 * @param formParamConditionTasks
	 */
	public CommandTask setFormParamConditionTask(List<FormParamConditionTask> formParamConditionTasks) {
		// Same command as the single overload, with a list as the argument.
		return addTask("setFormParamConditionTask").setArg(formParamConditionTasks);
	}

	/**
	 * 设置某控件获取焦点
	 * 
	 * @param controlName
	 *            控件名称
	 */
	public CommandTask focusIn(String controlName) {
		// Control only; no argument.
		return addTask("focusIn").setControl(controlName);
	}

	/**
	 * 切换到指定tab页
	 * 
	 * @param tabPageName
	 *            tab页名称
	 */
	public CommandTask switchToTabPage(String tabPageName) {
		// Control only, naming the tab page.
		return addTask("switchToTabPage").setControl(tabPageName);
	}

	/**
	 * 嵌套执行命令，将子命令结果解析后放在父命令中一同解析
	 * 
	 * @param commandResult
	 *            子命令结果
	 */
	public CommandTask parentCmdResult(CommandResult commandResult) {
		// Only reference equality with this result is rejected. Indirect cycles, such as a result
		// that nests one which nests it back, are not detected.
		if (commandResult == this) {
			throw new IllegalArgumentException("无效的参数：parentCmdResult命令出现循环引用");
		}
		// The child is stored by reference, so tasks added to it after this call still show up
		// inside the queued argument.
		return addTask("parentCmdResult").setArg(commandResult);
	}

	/**
	 * 当前form为LookupForm时，返回查询结果（注意： LookupForm编写者需要有此命令的编写习惯）
	 * 
	 * @param fieldName
	 *            fieldName
	 */
	public CommandTask lookupReturn(String fieldName) {
		// The three lookupReturn overloads share a command name and differ only in argument shape:
		// a field name, a map, or a list.
		return addTask("lookupReturn").setArg(fieldName);
	}

	/**
	 * 当前form为LookupForm时，返回查询结果（注意： LookupForm编写者需要有此命令的编写习惯）
	 * 
	 * @param returnValue
	 *            返回值
	 */
	public CommandTask lookupReturn(Map<String, String> returnValue) {
		// Same command as the field-name overload, with a map as the argument.
		return addTask("lookupReturn").setArg(returnValue);
	}

	/**
	 * 当前form为LookupForm时，返回查询结果 （注意：一般情况下，lookupReturn可使用flowLookup返回）
	 * 
	 * @param returnFieldList
	 *            返回值
	 */
	public CommandTask lookupReturn(List<FormLookupReturnField> returnFieldList) {
		// Same command as the other lookupReturn overloads, with a list as the argument.
		return addTask("lookupReturn").setArg(returnFieldList);
	}

	/*
	 * 客户端删除一个记录
	 */
	public CommandTask clientRecordRemove(long id) {
		// All three clientRecordRemove overloads share one command name. The argument is a single
		// long, an array, or a list.
		return addTask("clientRecordRemove").setArg(id);
	}

	public CommandTask clientRecordRemove(long[] ids) {
		// Same command as the single-id overload, with an array as the argument.
		return addTask("clientRecordRemove").setArg(ids);
	}

	public CommandTask clientRecordRemove(List<Long> ids) {
		// Same command as the single-id overload, with a list as the argument.
		return addTask("clientRecordRemove").setArg(ids);
	}

	/**
	 * 更新客户端相关字段（一般用于更新reload="true"的字段）
	 * 
	 * @param recordFieldValue
	 *            数据,Map的key覆盖recId,value为字段的值
	 */
	public CommandTask writeDataMethodField(Map<Long, Map<String, Object>> recordFieldValue) {
		// A null input yields a null argument.
		Map<String, Map<String, Object>> tmp = null;
		if (recordFieldValue != null) {
			tmp = new HashMap<>();
			// Each Long key becomes its decimal string; for example, 42 becomes "42". A null key
			// would throw NullPointerException at toString.
			for (Long key : recordFieldValue.keySet()) {
				// recId转成string型作为key
				tmp.put(key.toString(), recordFieldValue.get(key));
			}
		}
		// The inner field maps are reused, not copied.
		return addTask("writeDataMethodField").setArg(tmp);
	}

	/**
	 * 定位到记录
	 * 
	 * @param recordCursorType
	 *            RecordCursorType
	 */
	public CommandTask locateToRecord(RecordCursorType recordCursorType) {
		// Queues "locateRecord". The long overload of locateToRecord queues a different command,
		// "locateToRecord".
		return addTask("locateRecord").setArg(recordCursorType);
	}

	/**
	 * 点击按钮
	 * 
	 * @param buttonName
	 *            按钮名称
	 */
	public CommandTask buttonOK(String buttonName) {
		// The command string is "buttonOk", with a lower-case k, and differs from the method name.
		return addTask("buttonOk").setControl(buttonName);
	}

	/*
	 * 简单上下文命令
	 */
	public CommandTask contextMap(String cmdType, String key, Object value) {
		// The three values are packed into one ContextMapArg, which is the only argument.
		ContextMapArg arg = new ContextMapArg();
		arg.cmdType = cmdType;
		arg.key = key;
		arg.value = value;
		return addTask("contextMap").setArg(arg);
	}

	public CommandTask dimSortFormItem(String fieldGroupName, String[] leftItemArray) {
		// The array is the argument and the field group name goes in the control slot.
		return addTask("dimSortFormItem").setArg(leftItemArray).setControl(fieldGroupName);
	}

	public CommandTask dimAdjustFormDataSourceField(DimAdjustFormDataSourceField obj) {
		// The object is queued unchanged as the argument.
		return addTask("dimAdjustFormDataSourceField").setArg(obj);
	}

	public CommandTask showClipboard(Clipboard clipboard) {
		// The clipboard object is the whole argument.
		return addTask("showClipboard").setArg(clipboard);
	}

	public CommandTask updateEditorShowLookup(String editorName, boolean showLookup) {
		// Uses the editor slot, not the control slot, for the target name.
		return addTask("updateEditorShowLookup").setEditor(editorName).setArg(showLookup);
	}

	public CommandTask updateEditorShowMainForm(String editorName, boolean showMainForm) {
		// Uses the editor slot, as updateEditorShowLookup does.
		return addTask("updateEditorShowMainForm").setEditor(editorName).setArg(showMainForm);
	}

	public CommandTask openLookup(FormLookup formLookup) {
		// The FormLookup object is the whole argument.
		return addTask("openLookup").setArg(formLookup);
	}

	public CommandTask openLookup(Class<? extends DravedorForm> formClass) {
		// Drops the first five characters of the simple class name. Form_Order becomes "Order".
		// There is no prefix check, so a name shorter than five characters throws
		// StringIndexOutOfBoundsException.
		return addTask("openLookup").setArg(formClass.getSimpleName().substring("Form_".length()));
	}

	public CommandTask timerStart(String timerId, long delay, long repeatCount, String formCmd, String formCmdArgObject) {
		// All timer settings travel in one TimerArg.
		TimerArg timerArg = new TimerArg();
		timerArg.timerId = timerId;
		timerArg.delay = delay;
		timerArg.repeatCount = repeatCount;
		timerArg.formCmd = formCmd;
		timerArg.formCmdArgObject = formCmdArgObject;
		// The command is "createTimer". timerStop cancels it by the same timerId.
		return addTask("createTimer").setArg(timerArg);
	}

	public CommandTask timerStop(String timerId) {
		// The command is "cancelTimer", and the timer id is the argument.
		return addTask("cancelTimer").setArg(timerId);
	}

	public CommandTask selectRecords(List<Long> recIds) {
		// Both selectRecords overloads share a command. The argument is either a list of ids or a
		// type string.
		return addTask("selectRecords").setArg(recIds);
	}

	public CommandTask selectRecords(String type) {
		// Same command as the list overload, with a type string as the argument.
		return addTask("selectRecords").setArg(type);
	}

	public CommandTask locateToRecord(long recId) {
		// Queues "locateToRecord", which differs from the RecordCursorType overload's
		// "locateRecord".
		return addTask("locateToRecord").setArg(recId);
	}

	public CommandTask bindEditorStyle(String editorName, EditorStyle editorStyle) {
		// Editor styles target the editor slot; the row styles below use the control slot.
		return addTask("bindEditorStyle").setEditor(editorName).setArg(editorStyle);
	}

	public CommandTask bindEditorStyle(String editorName, List<EditorStyle> editorStyles) {
		// Same command as the single-style overload, with a list as the argument.
		return addTask("bindEditorStyle").setEditor(editorName).setArg(editorStyles);
	}

	public CommandTask removeEditorStyle(String editorName) {
		// Editor slot only; no argument.
		return addTask("removeEditorStyle").setEditor(editorName);
	}

	public CommandTask bindRowStyle(String controlName, RowStyle rowStyle) {
		// Row styles use the control slot.
		return addTask("bindRowStyle").setControl(controlName).setArg(rowStyle);
	}

	public CommandTask bindRowStyle(String controlName, List<RowStyle> rowStyles) {
		// Same command as the single-style overload, with a list as the argument.
		return addTask("bindRowStyle").setControl(controlName).setArg(rowStyles);
	}

	public CommandTask removeRowStyle(String controlName) {
		// Control slot only; no argument.
		return addTask("removeRowStyle").setControl(controlName);
	}

	public CommandTask setTextStyle(String controlName, TextStyle textStyle) {
		// The control slot names the target, and the style object is the argument.
		return addTask("setTextStyle").setControl(controlName).setArg(textStyle);
	}

	public CommandTask setButtonStyle(String controlName, ButtonStyle buttonStyle) {
		// The control slot names the target, and the style object is the argument.
		return addTask("setButtonStyle").setControl(controlName).setArg(buttonStyle);
	}

	public CommandTask setContainerStyle(String controlName, ContainerStyle containerStyle) {
		// The control slot names the target, and the style object is the argument.
		return addTask("setContainerStyle").setControl(controlName).setArg(containerStyle);
	}

	public CommandTask setFormTitle(String formTitle) {
		// The title string is the whole argument.
		return addTask("setFormTitle").setArg(formTitle);
	}

	public CommandTask clientRecordAdd(Class<? extends DravedorForm> formClass, String groupAlias, long recId) {
		// 1、服务器读取记录
		FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
		// A restore request for a single record: one entry keyed "0" whose "recId" is the id as a
		// decimal string, so recId 15 becomes {"0":{"recId":"15"}}.
		arg.groupAlias = groupAlias;
		arg.recordCounts = 1;
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("recId", Long.valueOf(recId).toString());
		Map<String, Object> arg_arg = new HashMap<String, Object>();
		arg_arg.put("0", map);
		arg.arg = arg_arg;
		// The record is read synchronously here. If doRecordRestore throws, nothing is queued.
		FormDataSourceGroupResult result = ((DravedorForm) ObjectContainer.getLayeredInstance(formClass)).doRecordRestore(arg);

		// 2、发指令
		Map<String, Object> paramMap = new HashMap<>();
		// This overload always uses the Next location.
		paramMap.put("location", ClientRecordAddLocation.Next.name());
		paramMap.put("data", result);

		// The argument map holds the location name and the restore result, and the group alias is
		// also set on the task.
		return addTask("clientRecordAdd").setArg(paramMap).setGroup(groupAlias);
	}

	public CommandTask clientRecordAdd(Class<? extends DravedorForm> formClass, String groupAlias, long recId, ClientRecordAddLocation location) {
		// 1、服务器读取记录
		FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
		arg.groupAlias = groupAlias;
		arg.recordCounts = 1;
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("recId", Long.valueOf(recId).toString());
		Map<String, Object> arg_arg = new HashMap<String, Object>();
		arg_arg.put("0", map);
		arg.arg = arg_arg;
		// Same single-record read as the default overload. Exceptions propagate before any task is
		// added.
		FormDataSourceGroupResult result = ((DravedorForm) ObjectContainer.getLayeredInstance(formClass)).doRecordRestore(arg);

		// 2、发指令
		Map<String, Object> paramMap = new HashMap<>();
		// A null location throws NullPointerException here, after the record has already been
		// read.
		paramMap.put("location", location.name());
		paramMap.put("data", result);

		return addTask("clientRecordAdd").setArg(paramMap).setGroup(groupAlias);
	}

	public CommandTask clientRecordAdd(Class<? extends DravedorForm> formClass, String groupAlias, List<Long> recIds,
			ClientRecordAddLocation location) {
		// 1、服务器读取记录
		FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
		arg.groupAlias = groupAlias;
		// A null list throws NullPointerException here.
		arg.recordCounts = recIds.size();
		Map<String, Object> map = new HashMap<String, Object>();
		// Unlike clientRecordRefresh, the whole List<Long> goes into a single "0" entry rather
		// than one string entry per id.
		map.put("recId", recIds);
		Map<String, Object> arg_arg = new HashMap<String, Object>();
		arg_arg.put("0", map);
		arg.arg = arg_arg;
		FormDataSourceGroupResult result = ((DravedorForm) ObjectContainer.getLayeredInstance(formClass)).doRecordRestore(arg);

		// 2、发指令
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("location", location.name());
		paramMap.put("data", result);

		return addTask("clientRecordAdd").setArg(paramMap).setGroup(groupAlias);
	}

	public CommandTask clientRecordRefresh(Class<? extends DravedorForm> formClass, String groupAlias, long recId) {
		// Wraps the single id in an array and delegates.
		long[] recIds = { recId };
		return clientRecordRefresh(formClass, groupAlias, recIds);
	}

	public CommandTask clientRecordRefresh(Class<? extends DravedorForm> formClass, String groupAlias, List<Long> recIds) {
		// A null or empty list becomes a null array, so no records are read. A null element throws
		// NullPointerException on unboxing.
		long[] rs = null;
		if (recIds != null && recIds.size() != 0) {
			int size = recIds.size();
			rs = new long[size];
			for (int i = 0; i < size; i++) {
				rs[i] = recIds.get(i);
			}
		}

		return clientRecordRefresh(formClass, groupAlias, rs);
	}

	public CommandTask clientRecordRefresh(Class<? extends DravedorForm> formClass, String groupAlias, long[] recIds) {
		// 1、服务器读取记录
		FormDataSourceGroupResult result = null;
		// For null or empty ids the task is still queued, with a null argument.
		if (recIds != null && recIds.length != 0) {
			FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
			arg.groupAlias = groupAlias;
			arg.recordCounts = recIds.length;
			Map<String, Object> arg_arg = new HashMap<String, Object>();
			// One entry per id, keyed by position: ids {7, 9} give
			// {"0":{"recId":"7"},"1":{"recId":"9"}} with recordCounts 2.
			for (int j = 0; j < recIds.length; j++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("recId", Long.valueOf(recIds[j]).toString());
				arg_arg.put(Integer.valueOf(j).toString(), map);
			}
			arg.arg = arg_arg;
			result = ((DravedorForm) ObjectContainer.getLayeredInstance(formClass)).doRecordRestore(arg);
		}

		return addTask("clientRecordRefresh").setArg(result).setGroup(groupAlias);
	}

	public CommandTask sysReinitForm(String formId) {
		// The form id is the whole argument.
		return addTask("sysReinitForm").setArg(formId);
	}

	public CommandTask showInfo(String title, String info) {
		// The title and info are packed into one ShowInfoArg.
		ShowInfoArg arg = new ShowInfoArg();
		arg.title = title;
		arg.info = info;
		return addTask("showInfo").setArg(arg);
	}

	public CommandTask updateWorkflowToolBar(Map<String, Object> url) {
		// The map is queued unchanged as the argument.
		return addTask("updateWorkflowToolBar").setArg(url);
	}

}
