/*
 * Base for query items that name a table and a field. init resolves the field name against the
 * table definition to fill in the field id and data type. copyFrom carries these values into
 * another item.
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
	public String tableId;
	public String fieldId;
	public String fieldName;
	public String aliasName;
	public DravedorDataType fieldType;

	/**
	 * tableId and fieldName must be set before this is called. A dotted name such as
	 * "customer.name" is treated as a component: only "customer" is looked up, and the type is
	 * forced to string.
	 */
	public void init() {
		String dbField = null;
		boolean isComponent = false;
		LayeredGOTEntityManager gotEntityManager = ObjectContainer
				.getInstance(LayeredGOTEntityManager.class);
		if (gotEntityManager.isSolutionEntityId(tableId)) {
			dbField = fieldName;
		} else {
			dbField = fieldName;
		}
		if (dbField.contains(".")) {
			isComponent = true;
			String[] ss = dbField.split("[.]");
			dbField = ss[0];
		}

		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntity(GOT_Table.class, tableId);
		GOT_Table.TableField tableField = table.getTableFieldByName(dbField);
		// An unknown field stops the build with a WARN-level ERPException that names the table and
		// the full field name.
		if (tableField == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"Field不存在:%s.%s", table.getName(), fieldName));
		}
		fieldId = tableField.getId();
		if (isComponent) {
			fieldType = DravedorDataType.TypeString;
		} else {
			fieldType = DravedorDataType.getEnum(tableField.getDravedorDataType()
					.getValue());
		}
	}

	protected void copyFrom(QueryAbstractItem item) {
		if (item == null) {
			return;
		}
		tableId = item.tableId;
		fieldId = item.fieldId;
		fieldName = item.fieldName;
		fieldType = item.fieldType;
	}

	public String getFieldName() {
		return fieldName;
	}
}
