/*
 * Server-side helpers for forms: reading and updating reference values of a record field, changing
 * a user's password, and pushing open-form or form-command messages to a user's sessions. Record
 * lookups resolve the form both from GOTManager (its definition) and from LayeredGOTEntityManager
 * (its runtime data sources), then take the first data-source table that has the field. Password
 * changes verify the stored BCrypt hash before writing a new one inside ttsbegin/ttscommit. Both
 * messaging methods serialise a body map to JSON and route it through sendMessage. The injection
 * hooks leave forms unchanged.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.message.MessageObject;
import dravedor.erp.framework.message.MessageRun;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.Cmd;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mindrot.jbcrypt.BCrypt;

import com.alibaba.fastjson.JSON;

/**
 * 服务实现。各injection方法是注入点：本实现不注入任何内容，返回空的CommandResult。
 */
public class MixedServiceImpl implements MixedService
{
	/**
	 * Resolves the record that owns fieldName, then delegates the write to DravedorRecordHelper,
	 * whose list is returned unchanged.
	 */
	@Override
	public List<String> updateRecordRef(String formId, String recordId, String fieldName, String refValue)
	{
		return DravedorRecordHelper.updateRecordRef(findRecord(formId, recordId, fieldName), fieldName, refValue);
	}

	/**
	 * Same record resolution as updateRecordRef; only reads the reference values.
	 */
	@Override
	public List<String> listRecordRef(String formId, String recordId, String fieldName)
	{
		return DravedorRecordHelper.listRecordRef(findRecord(formId, recordId, fieldName), fieldName);
	}

	/**
	 * 在Form的数据源中，取第一个含有该字段的表中RecId为recordId的记录
	 */
	private DravedorRecord findRecord(String formId, String recordId, String fieldName)
	{
		// A missing definition fails here, before the runtime form is fetched or any data source
		// is scanned.
		GOT_Form gotForm = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		if (gotForm == null)
			throw new ERPException(ERPExceptionType.WARN, "formXML不存在:" + formId);
		DravedorForm form = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId);
		for (GOT_Form.FormDataSource dataSourceNode : gotForm.getFormDataSources())
		{
			// Data-source names from the definition are looked up on the runtime form to get the
			// record class.
			Class<? extends DravedorRecord> tableClass = form.formDataSource(dataSourceNode.getName()).getTableClass();
			// Only the first table that has the field is searched; later data sources with the
			// same field are not tried.
			if (DravedorRecordHelper.hasField(tableClass, fieldName))
			{
				// recordId must parse as a decimal long, otherwise Long.valueOf throws
				// NumberFormatException; a missing record raises WARN instead of moving on to the
				// next data source.
				DravedorRecord record = DAOHelper.findByRecId(tableClass, Long.valueOf(recordId));
				if (record == null)
					throw new ERPException(ERPExceptionType.WARN, String.format("记录不存在:%s", recordId));
				return record;
			}
		}
		// Reached only when no data-source table of the form declares the field.
		throw new ERPException(ERPExceptionType.WARN, String.format("Field不存在:%s.%s", gotForm.getName(), fieldName));
	}

	/**
	 * 密码为当前账套SysUser表中该用户的Password（BCrypt散列）；老密码不符时返回false
	 */
	@Override
	public boolean changePassword(String userId, String oldPassword, String newPassword)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userId);
		// Reads the stored hash for the user; when no row is found the result is null and the
		// change is refused.
		Object password = DAOHelper.sqlQueryToUniqueResult("SELECT Password FROM SysUser WHERE UserId = :userId", params);
		// checkpw rehashes oldPassword with the salt embedded in the stored hash and compares the
		// two hashes.
		if (password == null || !BCrypt.checkpw(oldPassword, (String) password))
			return false;

		// A fresh salt on every call means the stored hash changes even if the new password equals
		// the old one.
		params.put("password", BCrypt.hashpw(newPassword, BCrypt.gensalt()));
		// The update runs between ttsbegin and ttscommit; if the update throws, ttscommit is not
		// reached and true is not returned.
		DravedorSession.ttsbegin();
		DAOHelper.sqlExecuteUpdate("UPDATE SysUser SET Password = :password WHERE UserId = :userId", params);
		DravedorSession.ttscommit();
		return true;
	}

	/**
	 * 向用户的各会话推送消息，由客户端执行Form命令
	 */
	@Override
	public void callFormCmd(String cmdName, String key, String roleId, String setId, String userId, String args)
	{
		// These keys form the JSON the client reads; userId is used only for routing and is not
		// placed in the body.
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("cmdName", cmdName);
		body.put("key", key);
		body.put("roleId", roleId);
		body.put("setId", setId);
		body.put("args", args);
		sendMessage(Cmd.FormCmd, userId, body);
	}

	/**
	 * 向用户的各会话推送消息，由客户端打开Form
	 */
	@Override
	public void openForm(String menuItemId, String formId, String userId, String setId, String openMode)
	{
		// Unlike callFormCmd, the body carries no roleId, key or args.
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("menuItemId", menuItemId);
		body.put("formId", formId);
		body.put("setId", setId);
		body.put("openMode", openMode);
		sendMessage(Cmd.OpenForm, userId, body);
	}

	private void sendMessage(String type, String userId, Map<String, Object> body)
	{
		MessageObject mo = new MessageObject();
		mo.type = type;
		// The recipient is the prefix plus the id; for userId "u1" this gives "userSessionId,u1".
		mo.to = "userSessionId," + userId;
		// The body is sent as a fastjson-serialised string rather than as a map.
		mo.body = JSON.toJSONString(body);
		MessageRun.sendMessage(userId, null, mo);
	}

	/**
	 * Hooks that return CommandResult hand back a new empty one, so callers get a non-null result
	 * with nothing injected.
	 */
	@Override
	public CommandResult injectionBeforeInit(DravedorForm form)
	{
		return new CommandResult();
	}

	@Override
	public CommandResult injectionClientActiveRecord(DravedorForm form, String datasource, String key)
	{
		return new CommandResult();
	}

	@Override
	public CommandResult injectionModifiedField(DravedorForm form, String datasource, String fieldName, String dataType,
			DravedorRecord record)
	{
		return new CommandResult();
	}

	/**
	 * The void hooks receive the query table, record or result to change in place and leave them
	 * as they are.
	 */
	@Override
	public void injectionLookup(DravedorForm form, String datasource, Map<String, Object> fieldFilter,
			QueryTable queryTable)
	{
	}

	@Override
	public void injectionLookup(DravedorForm form, String datasource, String fieldName, String baseFilter,
			DravedorRecord record, QueryTable queryTable)
	{
	}

	@Override
	public void injectionExecuteQuery(DravedorForm form, String datasource, String query, CommandArg arg,
			QueryTable queryTable)
	{
	}

	@Override
	public void injectionInitRecord(DravedorForm form, String datasource, String query, CommandArg arg,
			DravedorRecord record, CommandResult result)
	{
	}

	@Override
	public void injectionSaveRecord(DravedorForm form, String datasource, String key, CommandArg arg,
			DravedorRecord record, CommandResult result)
	{
	}

	@Override
	public void injectionDeleteRecord(DravedorForm form, String datasource, String query, CommandArg arg,
			DravedorRecord record, CommandResult result)
	{
	}
}
