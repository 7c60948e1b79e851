/*
 * Holds one field reference of a query and resolves it against table metadata. init looks up the
 * table by tableId, finds the field by the part of fieldName before the first dot, and fills
 * fieldId and fieldType. copyFrom copies the five shared fields into another item, and
 * getDBFieldName prefers dbFieldName over fieldName.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

public class QueryAbstractItem {
	public String tableId;// 表编号
	public String fieldId;// 字段编号
	public String fieldName;// 字段名称
	public String dbFieldName;// 数据库字段名称

	public DravedorDataType fieldType;// 自定义字段类型

	/**
	 * tableId and fieldName must be set before calling; a null fieldName fails at the contains
	 * check, and an unknown field throws an ERPException.
	 */
	public void init() {
		String fieldName = null;
		String solution = "";
		boolean isComponent = false;

		LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		if (gotEntityManager.isSolutionEntityId(tableId)) {
			solution = gotEntityManager.getEntityHostingSolution(tableId);
			fieldName = this.fieldName;
		} else {
			fieldName = this.fieldName;
		}
		
		// A dotted name such as "Customer.Name" is looked up as "Customer" and marked as a
		// component.
		if (fieldName.contains(".")) {
			isComponent = true;
			String[] ss = fieldName.split("[.]");
			fieldName = ss[0];
		}
		
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Table table = gotManager.getEntity(GOT_Table.class, tableId);

		GOT_Table.TableField tableField = table.getTableFieldByName(fieldName);
		if (tableField == null) {
			// The message uses the full original fieldName, so the dotted form stays visible.
			throw new ERPException(ERPExceptionType.WARN, "Field不存在:" + table.getName() + "." + this.fieldName);
		}
		fieldId = tableField.getId();
		
		// Component paths are typed as strings instead of taking the type of the outer field.
		if (isComponent) {
			this.fieldType = DravedorDataType.TypeString;
		} else {
			this.fieldType = DravedorDataType.getEnum(tableField.getDravedorDataType().getValue());
		}
	}
	
	protected void copyFrom(QueryAbstractItem item) {
		if (item == null)
			return;
		tableId = item.tableId;
		fieldId = item.fieldId;
		fieldName = item.fieldName;
		dbFieldName = item.dbFieldName;
		fieldType = item.fieldType;
	}
	
	public String getDBFieldName() {
		return dbFieldName != null ? dbFieldName : fieldName;
	}

}
