/*
 * Declares form-level remote operations: reading and updating single-value reference fields of a
 * record, changing a password, running a named form command, opening a form, and injection hooks.
 * Each hook takes the DravedorForm and, depending on the stage, a data source, a record, a query
 * table or a command result.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.List;
import java.util.Map;

public interface MixedService
{
	/**
	 * 更新单值类型字段
	 */
	public List<String> updateRecordRef(String formId, String recordId, String fieldName, String refValue);

	/**
	 * 单值类型字段取值
	 */
	public List<String> listRecordRef(String formId, String recordId, String fieldName);

	/**
	 * 修改密码
	 *
	 * @param userId
	 *            用户ID
	 * @param oldPassword
	 *            老密码
	 * @param newPassword
	 *            新密码
	 * @return 修改密码是否成功
	 */
	public boolean changePassword(String userId, String oldPassword, String newPassword);

	void callFormCmd(String cmdName, String key, String roleId, String setId, String userId, String args);

	public abstract void openForm(String menuItemId, String formId, String userId, String setId, String openMode);

	public CommandResult injectionBeforeInit(DravedorForm form);

	public CommandResult injectionClientActiveRecord(DravedorForm form, String datasource, String key);

	public CommandResult injectionModifiedField(DravedorForm form, String datasource, String fieldName, String dataType,
			DravedorRecord record);

	/**
	 * There are two injectionLookup overloads: one takes a field-to-value filter map, the other a
	 * single field name with a base filter and the current record; both receive the QueryTable to
	 * act on.
	 */
	public void injectionLookup(DravedorForm form, String datasource, Map<String, Object> fieldFilter,
			QueryTable queryTable);

	public void injectionLookup(DravedorForm form, String datasource, String fieldName, String baseFilter,
			DravedorRecord record, QueryTable queryTable);

	public void injectionExecuteQuery(DravedorForm form, String datasource, String query, CommandArg arg,
			QueryTable queryTable);

	/**
	 * The init, save and delete hooks share one shape: form, data source, a query or key string,
	 * the command argument, the record and the CommandResult, all passed in with no return value.
	 */
	public void injectionInitRecord(DravedorForm form, String datasource, String query, CommandArg arg,
			DravedorRecord record, CommandResult result);

	public void injectionSaveRecord(DravedorForm form, String datasource, String key, CommandArg arg,
			DravedorRecord record, CommandResult result);

	public void injectionDeleteRecord(DravedorForm form, String datasource, String query, CommandArg arg,
			DravedorRecord record, CommandResult result);
}
