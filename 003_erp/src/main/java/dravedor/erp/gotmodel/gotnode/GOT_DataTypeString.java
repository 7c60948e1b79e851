/*
 * Describes a string data type: its database length, trim and case settings, regular expression,
 * lookup and filter flags, and an optional relation to a base data table. The table, key field and
 * filter field are resolved through GOTManager on each call. Each prefers the locally set id and
 * otherwise recurses into the entity named by extends_refid, which must itself be a
 * GOT_DataTypeString. Relation items resolve their fields against that same effective table, so a
 * derived type can name fields without restating the table.
 */
package dravedor.erp.gotmodel.gotnode;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GOT_DataTypeString extends GOT_DataType {

	/**数据库字符串长度*/
	protected int stringSize;
	
	/**Trim字符串*/
	protected GOT_Property_Trim trim;
	
	/**字符串大小写转换方式*/
	protected GOT_Property_ChangeCase changeCase;
	
	/**正则校验表达式*/
	protected String regular;
	
	/**帮助清单*/
	protected String formLookup_refid;
	
	/**筛选系统是否启用*/
	protected boolean filterSysActive;
	
	/**关联基础资料表设置*/
	protected DataTypeRelation dataTypeRelation;
	
	/**
	 * Holds the relation settings as raw ids; the getters turn them into model objects only when
	 * called.
	 */
	@SuppressWarnings("unchecked")
	public class DataTypeRelation extends GOT_Inner{
		/**关联的表*/
		protected String table_refid;
		
		/**主键字段*/
		protected String field_refid;
		
		/**排序（筛选）字段*/
		protected String filterField_refid;
		
		/**筛选菜单*/
		protected String refMenuItem_refid;
		
		/**是否删除时验证*/
		protected boolean validateDelete;
		
		/**关联字段（含固定值）集合*/
		protected List<DataTypeRelationItemFixed> relationItems = new ArrayList<DataTypeRelationItemFixed>();
		
		/**参照菜单项*/
		public GOT_MenuItem getRefMenuItem(){
			// A blank id means no menu item is configured, so the lookup is skipped and null is
			// returned.
			if(StringUtils.isBlank(this.refMenuItem_refid))return null;
			return ObjectContainer.getInstance(GOTManager.class).getMenuItem(this.refMenuItem_refid);
		}

		/**关联字段（含固定值）集合*/
		public List<DataTypeRelationItemFixed> getRelationItems() {
			// Callers get a wrapper that rejects changes, so items can only be added through the
			// field itself.
			return Collections.unmodifiableList(relationItems);
		}
		
		/**是否删除时验证*/
		public boolean isValidateDelete() {
			return validateDelete;
		}
			
		
		/**关联字段（含固定值）*/
		public class DataTypeRelationItemFixed extends GOT_Inner{
			/**关联字段（引用同一张基础资料表参照字段）*/
			protected String field_refid;
			
			/**缺省值（固定值）*/
			protected String fixedValue;

			/**关联字段*/
			public GOT_Table.TableField getRefTableField() {
				// Goes through the outer data type's getRefTable, so the table may come from the
				// extended type when this relation names none.
				return GOT_DataTypeString.this.getRefTable().getTableField(this.field_refid);
			}

			/**缺省值*/
			public String getFixedValue() {
				return fixedValue;
			}
		}
	}
	
	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeString;
	}

	/**数据库字符串长度*/
	public int getStringSize() {
		return stringSize;
	}

	/**Trim字符串*/
	public GOT_Property_Trim getTrim() {
		return trim;
	}
	
	/**字符串大小写转换方式*/
	public GOT_Property_ChangeCase getChangeCase() {
		return changeCase;
	}
	
	/**关联基础资料表设置*/
	public DataTypeRelation getDataTypeRelation() {
		return dataTypeRelation;
	}

	/**是否有主表*/
	public boolean hasMainTable(){
		// A local table wins. As in getRefTable, a blank local table_refid falls back to the
		// extended type.
		if(this.dataTypeRelation != null && StringUtils.isNotBlank(this.dataTypeRelation.table_refid)){
			return true;
		}
		if(this.hasExtends()){
			// The cast needs the extended entity to be a GOT_DataTypeString; the chain is followed
			// until some type names a table or has no parent.
			GOT_DataTypeString extendsEntity = (GOT_DataTypeString)ObjectContainer.getInstance(GOTManager.class).getEntity(this.extends_refid);
			return extendsEntity.hasMainTable();
		}
		
		return false;
	}
	
	/**参照表（关联资料表）*/
	public GOT_Table getRefTable() {
		// Resolution order is the local table id, then the extended type, and otherwise null.
		if(this.dataTypeRelation != null && StringUtils.isNotBlank(this.dataTypeRelation.table_refid)){
			GOT_Table refTable = ObjectContainer.getInstance(GOTManager.class).getEntity(GOT_Table.class, this.dataTypeRelation.table_refid);
			return refTable;
		}
		if(this.hasExtends()){
			GOT_DataTypeString extendsEntity = (GOT_DataTypeString)ObjectContainer.getInstance(GOTManager.class).getEntity(this.extends_refid);
			return extendsEntity.getRefTable();
		}
		
		return null;
	}

	/**主键字段（关联资料表）*/
	public GOT_Table.TableField getRefField() {
		// Example: a local field_refid of Code with no local table id looks Code up in the table
		// inherited from the extended type.
		if(this.dataTypeRelation != null && StringUtils.isNotBlank(this.dataTypeRelation.field_refid)){
			GOT_Table.TableField tableField = this.getRefTable().getTableField(this.dataTypeRelation.field_refid);
			return tableField;
		}
		if(this.hasExtends()){
			GOT_DataTypeString extendsEntity = (GOT_DataTypeString)ObjectContainer.getInstance(GOTManager.class).getEntity(this.extends_refid);
			return extendsEntity.getRefField();
		}
		
		return null;
	}

	/**排序（筛选）字段（关联资料表）*/
	public GOT_Table.TableField getRefFilterField() {
		// The filter field comes from the nearest type in the extends chain that sets
		// filterField_refid, independent of which type supplied the key field.
		if(this.dataTypeRelation != null && StringUtils.isNotBlank(this.dataTypeRelation.filterField_refid)){
			GOT_Table.TableField tableField = this.getRefTable().getTableField(this.dataTypeRelation.filterField_refid);
			return tableField;
		}
		if(this.hasExtends()){
			GOT_DataTypeString extendsEntity = (GOT_DataTypeString)ObjectContainer.getInstance(GOTManager.class).getEntity(this.extends_refid);
			return extendsEntity.getRefFilterField();
		}
		return null;
	}
	
	/**筛选系统是否启用*/
	public boolean getFilterSysActive() {
		return filterSysActive;
	}
}
