/*
 * Query item for one join condition between a field of this table and a field of a related table.
 * init resolves the ids on both sides. copy produces an independent duplicate, which is used when
 * a query tree is cloned.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.io.Serializable;

public class QueryRelationItem extends QueryAbstractItem implements
		Serializable {
	private static final long serialVersionUID = 1L;
	public String fieldValue;
	public String relatedTableId;
	public String relatedFieldId;
	public String relatedFieldName;
	public DravedorDataType relatedFieldType;
	public String relatedFieldValue;
	public String dataField;

	@Override
	public void init() {
		// Resolves this side first so that fieldType is already set when it is reused for the
		// related side below.
		super.init();

		GOT_Table eTable = ObjectContainer.getInstance(GOTManager.class)
				.getTable(relatedTableId);
		String fn;
		// As on this side, only the part before the first dot is looked up, e.g. "dept.code" is
		// checked as "dept".
		if (relatedFieldName.contains(".")) {
			String[] ss = relatedFieldName.split("[.]");
			fn = ss[0];
		} else {
			fn = relatedFieldName;
		}
		GOT_Table.TableField eField = eTable.getTableFieldByName(fn);
		if (eField == null) {
			throw new ERPException(ERPExceptionType.WARN,
					"Field不存在:" + eTable.getName() + "." + relatedFieldName);
		}
		relatedFieldId = eField.getId();
		// The related side takes this side's data type, not the type of the related field.
		relatedFieldType = this.fieldType;
	}

	public QueryRelationItem copy() {
		QueryRelationItem obj = new QueryRelationItem();
		obj.copyFrom(this);
		obj.fieldValue = fieldValue;
		obj.relatedTableId = this.relatedTableId;
		obj.relatedFieldId = this.relatedFieldId;
		obj.relatedFieldName = this.relatedFieldName;
		obj.relatedFieldType = this.relatedFieldType;
		obj.relatedFieldValue = this.relatedFieldValue;
		obj.dataField = dataField;
		return obj;
	}

	public String getRelatedDBFieldName() {
		// The full related name, dots included, is handed to DatabaseHelper.
		return DatabaseHelper.getFieldName(relatedFieldName);
	}
}
