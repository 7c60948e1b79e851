/*
 * Base for spreadsheet imports: a subclass fills the settings, fields and variables in init, and
 * importRows turns each worksheet row into a record or a field-name map and writes it. The
 * overridable hooks run per row in the order convertField, convert, isImport, then insert or
 * doImport, after convertVars runs once per call. All rows share one transaction opened by
 * ttsbegin and closed by ttscommit, and the returned value comes from getCommandResult.
 */
package dravedor.erp.gotmodel.imex;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.FormParam;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ImportTable {
	/**标示*/
	protected String label = "";
	
	/**是否Active*/
	protected boolean active = false;
	/**是否可视*/
	protected boolean visible = false;
	/**工作簿名*/
	protected String sheetName = null;
	/**是否有标题行*/
	protected boolean hasHeader = false;
	/**导入方式*/
	protected ImportMode importMode = ImportMode.Append;
	
	/**导入行类型*/
	protected ImportRowType rowType = ImportRowType.DravedorRecord;
	
	/**导入写入模式*/
	protected ImportWriteMode writeMode = ImportWriteMode.Save;
	
	/**数据表类型*/
	public Class<? extends DravedorRecord> tableClass = null;
	
	/**字段*/
	protected final List<ImportField> fields = new ArrayList<ImportField>();
	
	/**导入变量*/
	protected final List<ImportVarDefination> variableDefinations = new ArrayList<ImportVarDefination>();
	
	/**导入用户*/
	protected final Set<String> importUsers = new HashSet<String>();
	
	/**导入变量值*/
	protected final Map<String, Object> variableValues = new HashMap<String, Object>();
	
	/**窗体参数*/
	protected FormParam formParam = null;
	
	/**自定义消息框开关*/
	protected boolean alertInfo = true;
	
	/**是否导入后关闭窗口*/
	protected boolean autoCloseForm = false;
	
	/**
	 * init runs inside this constructor, before the subclass's own field initializers. Values it
	 * assigns to subclass fields that have initializers are therefore overwritten afterwards,
	 * while fields declared here are already set.
	 */
	public ImportTable() {
		this.init();
	}
	
	/**初始化*/
	protected abstract void init();

	/**转换变量*/
	protected void convertVars() {}
	
	/**数据转换*/
	public Object convertField(ImportField importField, Object value) { return value;}
	
	/**转换后进行数据校验*/
	public void convert(DravedorRecord record) {}
	
	/**转换后进行数据校验（泛型Map）*/
	public void convert(Map<String, Object> record) {}
	
	/**检查数据有效性*/
	public boolean isImport(DravedorRecord record) {return true;}
	
	/**检查数据有效性（泛型Map）*/
	public boolean isImport(Map<String, Object> record) {return true;}
	
	/**导入*/
	protected void doImport(Map<String, Object> record) {}

	/**
	 * 导入：rows为工作簿中的行(有标题行时第一行为标题)，每行的值按fields的顺序；
	 * 各值经convertField转换，按rowType成为tableClass的新记录或字段名-值的Map，经convert、isImport后写入：
	 * 记录insert，Map交给doImport。全部行在一个事务中
	 */
	public CommandResult importRows(List<List<Object>> rows) throws ReflectiveOperationException {
		// Runs once before any row, so per-row hooks can rely on converted variable values.
		this.convertVars();
		// An exception from any row leaves the method before ttscommit is reached.
		DravedorSession.ttsbegin();
		// With a header row, row 0 is skipped. Example: three rows with hasHeader imports rows 1
		// and 2.
		for (int i = this.hasHeader ? 1 : 0; i < rows.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int j = 0; j < this.fields.size(); j++) {
				ImportField field = this.fields.get(j);
				// Cells map to fields by position. Example: a row of two cells with three fields
				// passes null for the third field, and cells beyond the field count are ignored.
				// Two fields with the same name keep only the later value.
				map.put(field.getFieldName(), this.convertField(field, j < rows.get(i).size() ? rows.get(i).get(j) : null));
			}
			// Map mode never touches tableClass; every other rowType builds a record.
			if (this.rowType == ImportRowType.Map) {
				this.convert(map);
				if (this.isImport(map))
					this.doImport(map);
			} else {
				// tableClass must be set, with a no-argument constructor, when rowType is not Map.
				// Reflection failures propagate as ReflectiveOperationException.
				DravedorRecord record = this.tableClass.getDeclaredConstructor().newInstance();
				record.init();
				// The record is initialized before the converted map is cast onto it, and
				// validation hooks see only the cast record.
				record.cast(map);
				this.convert(record);
				if (this.isImport(record))
					record.insert();
			}
		}
		DravedorSession.ttscommit();
		// The default getCommandResult returns null, so callers get a result only when a subclass
		// overrides it.
		return this.getCommandResult();
	}

	/**获取导入标识*/
	public String getImportLable() {
		return this.label;
	}
	
	/**工作簿名*/
	public String getSheetName() {
		return this.sheetName;
	}
	
	/**获取导入方式*/
	public ImportMode getImportMode() {
		return this.importMode;
	}
	
	/**导入行类型*/
	public ImportRowType getRowType(){
		return this.rowType;
	}
	
	/**导入写入模式*/
	public ImportWriteMode getWriteMode(){
		return this.writeMode;
	}
	
	/**获取需要导入数据的表名*/
	public String getImportTableName() {
		return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(this.tableClass);
	}
	
	/**获取字段*/
	public List<ImportField> getImportFields() {
		// Returns the live list, so changes made by callers alter the fields used by importRows.
		return this.fields;
	}
	
	/**获取标识字段*/
	public List<ImportField> getIdentityImportFields() {
		List<ImportField> identityFields = new ArrayList<ImportField>();
		// Keeps the order of fields, filtered to those flagged as identity.
		for(ImportField field : this.fields)
			if(field.getIdentity()){
				identityFields.add(field);
			}
		return identityFields;
	}
	
	/**获取导入变量*/
	public List<ImportVarDefination> getImportVariables() {
		return this.variableDefinations;
	}
	
	/**获取导入用户*/
	public Set<String> getImportUsers() {
		return this.importUsers;
	}
	
	public boolean getActive() {
		return this.active;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public boolean getVisible() {
		return this.visible;
	}
	
	/**是否有标题行*/
	public boolean hasHeader() {
		return this.hasHeader;
	}
	
	/**是否有导入变量*/
	public final boolean hasVariables() {
		// True when at least one variable definition exists.
		return this.variableDefinations.size() > 0 ? true : false;
	}
	
	public void setFormParam(FormParam formParam) {
		this.formParam = formParam;
	}
	
	protected CommandResult getCommandResult() {
		return null;
	}
}
