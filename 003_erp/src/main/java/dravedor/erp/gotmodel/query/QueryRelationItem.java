/*
 * Query field linked to a field of a related table, with a value for each side. init resolves this
 * item's own field through the parent and then resolves relatedFieldName against relatedTableId.
 * copy builds a new item with the same field values.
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

public class QueryRelationItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;

public String fieldValue;// 字段的值

	public String relatedTableId;// 相关表编号
	public String relatedFieldId;// 相关表字段编号
	public String relatedFieldName;// 相关表字段名称
	@Deprecated
	public DravedorDataType relatedFieldType;// 相关表字段类型
	public String relatedFieldValue;// 相关表字段的值

	public String dataField;// 数据表字段
	
	@Override
	public void init() {
		// Must run first, because relatedFieldType is taken from the fieldType it sets.
		super.init();

		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Table eTable = gotManager.getTable(relatedTableId);

		String fn;
		// Only the part before the first dot names the related table field, e.g. "Customer.Name"
		// is looked up as "Customer".
		if (relatedFieldName.contains(".")) {
			String[] ss = relatedFieldName.split("[.]");
			fn = ss[0];
		} else {
			fn = relatedFieldName;
		}

		GOT_Table.TableField eField = eTable.getTableFieldByName(fn);
		if (eField == null) {
			throw new ERPException(ERPExceptionType.WARN, "Field不存在:" + eTable.getName() + "." + relatedFieldName);
		}
		relatedFieldId = eField.getId();
		// The related type mirrors this item's own type, not the type of the related field.
		relatedFieldType = this.fieldType;
	}

	/**
	 * relatedFieldType is not copied, so the copy has it null until init runs on it.
	 */
	public QueryRelationItem copy(){
		QueryRelationItem obj = new QueryRelationItem();
		
		obj.copyFrom(this);
		
		obj.fieldValue=this.fieldValue;
		
		obj.relatedTableId=this.relatedTableId;
		obj.relatedFieldId=this.relatedFieldId;
		obj.relatedFieldName=this.relatedFieldName;
		obj.relatedFieldValue=this.relatedFieldValue;
		
		obj.dataField=this.dataField;
		return obj;
	}
	
	/**
	 * Built from relatedFieldName through DatabaseHelper, not from relatedFieldId.
	 */
	public String getRelatedDBFieldName() {
		return DatabaseHelper.getFieldName(relatedFieldName);
	}
}
