/*
 * String data type that can also link a value to a row of another table. Trim and case settings
 * are inherited from the parent string type. The relation getters walk the extends chain until
 * some node names a table, field or filter field. Field lookups go through getRefTable, so a field
 * named on this node is resolved in whatever table the chain supplies. Entities are fetched
 * through the GOTManager in ObjectContainer on each call.
 */
package dravedor.erp.gotmodel.gotnode;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GOT_DataTypeString extends GOT_DataType {

    protected int stringSize;
    protected GOT_Property_Trim trim;
    protected GOT_Property_ChangeCase changeCase;
    protected String regular;
    protected String formLookup_refid;
    protected boolean filterSysActive;

    /**
     * Describes the link to another table: the table and field the value refers to, an optional
     * filter field and menu item, whether deletion is validated, and a list of fields paired with
     * fixed values.
     */
    public class DataTypeRelation extends GOT_Inner {

        public class DataTypeRelationItemFixed extends GOT_Inner {

            protected String field_refid;
            protected String fixedValue;

            /**
             * Resolves against the outer data type's getRefTable, so the table can come from a
             * parent string type even when this relation names none.
             */
            public GOT_Table.TableField getRefTableField() {
                return GOT_DataTypeString.this.getRefTable().getTableField(this.field_refid);
            }

            public String getFixedValue() {
                return this.fixedValue;
            }
        }

        protected String table_refid;
        protected String field_refid;
        protected String filterField_refid;
        protected String refMenuItem_refid;

        protected boolean validateDelete;

        public GOT_MenuItem getRefMenuItem() {
            // A blank id short-circuits to null before the manager is touched.
            if (StringUtils.isBlank(refMenuItem_refid)) {
                return null;
            }
            GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
            return gotManager.getMenuItem(refMenuItem_refid);
        }

        protected List<DataTypeRelationItemFixed> relationItems = new ArrayList<>();

        public List<DataTypeRelationItemFixed> getRelationItems() {
            return Collections.unmodifiableList(this.relationItems);
        }

        public boolean isValidateDelete() {
            return validateDelete;
        }
    }

    protected DataTypeRelation dataTypeRelation;

    @Override
    public DravedorDataType getDravedorDataType() {
        return DravedorDataType.TypeString;
    }

    /**
     * Narrows the parent to a string type. It returns null when there is no parent and throws an
     * ERPException with this node's id when the parent is of another type.
     */
    @Override
    public GOT_DataTypeString getExtendsEntity() {
        GOT_Entity entity = super.getExtendsEntity();
        if (entity == null) {
            return null;
        }
        if (entity instanceof GOT_DataTypeString) {
            return (GOT_DataTypeString)entity;
        }
        throw new ERPException(ERPExceptionType.ERROR, String.format("DataType【%s】继承实体类型不匹配", this.getId()));
    }

    /**
     * Unlike the other getters, a parent's size wins whenever a parent exists, and this node's own
     * stringSize is used only at the root of the chain. For a chain child, parent, root, the
     * root's value is returned.
     */
    public int getStringSize() {
        GOT_DataTypeString extends_DataType = (GOT_DataTypeString) this.getExtendsEntity();
        if (extends_DataType != null) {
            return extends_DataType.getStringSize();
        } else {
            return this.stringSize;
        }
    }

    /**
     * When no node in the chain sets a trim mode, Empty itself is returned rather than a default.
     */
    public GOT_Property_Trim getTrim() {
        if (this.trim == GOT_Property_Trim.Empty) {
            GOT_DataTypeString extends_DataType = this.getExtendsEntity();
            if (extends_DataType != null) {
                return extends_DataType.getTrim();
            }
        }
        return this.trim;
    }

    public GOT_Property_ChangeCase getChangeCase() {
        // Same rule as getTrim: Empty passes to the parent and comes back as Empty at the root.
        if (this.changeCase == GOT_Property_ChangeCase.Empty) {
            GOT_DataTypeString extends_DataType = this.getExtendsEntity();
            if (extends_DataType != null) {
                return extends_DataType.getChangeCase();
            }
        }
        return this.changeCase;
    }

    public DataTypeRelation getDataTypeRelation() {
        return this.dataTypeRelation;
    }

    /**
     * As in getRefTable, a relation with a blank table goes on to the parent.
     */
    public boolean hasMainTable() {
        if (this.dataTypeRelation != null && StringUtils.isNotBlank(this.dataTypeRelation.table_refid)) {
            return true;
        }
        // The parent is fetched directly by extends_refid and cast, without the type check in
        // getExtendsEntity.
        if (this.hasExtends()) {
            GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
            GOT_DataTypeString extends_DataTypeString = (GOT_DataTypeString) gotManager.getEntity(this.extends_refid);
            return extends_DataTypeString.hasMainTable();
        }
        return false;
    }

    public GOT_Table getRefTable() {
        // A relation with a blank table_refid counts as having no table. A node can therefore set
        // only a field or filter field and still take the table from its parent.
        if (this.dataTypeRelation != null && StringUtils.isNotBlank(this.dataTypeRelation.table_refid)) {
            GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
            return gotManager.getEntity(GOT_Table.class, this.dataTypeRelation.table_refid);
        }
        if (this.hasExtends()) {
            GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
            GOT_DataTypeString extends_DataTypeString = (GOT_DataTypeString) gotManager.getEntity(this.extends_refid);
            return extends_DataTypeString.getRefTable();
        }
        return null;
    }

    public GOT_Table.TableField getRefField() {
        // The field is looked up in the table from getRefTable, which may belong to a parent when
        // this relation names only the field.
        if (this.dataTypeRelation != null && StringUtils.isNotBlank(this.dataTypeRelation.field_refid)) {
            GOT_Table table = this.getRefTable();
            return table.getTableField(this.dataTypeRelation.field_refid);
        }
        if (this.hasExtends()) {
            GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
            GOT_DataTypeString extends_DataTypeString = (GOT_DataTypeString) gotManager.getEntity(this.extends_refid);
            return extends_DataTypeString.getRefField();
        }
        return null;
    }

    public GOT_Table.TableField getRefFilterField() {
        if (this.dataTypeRelation != null && StringUtils.isNotBlank(this.dataTypeRelation.filterField_refid)) {
            GOT_Table table = this.getRefTable();
            return table.getTableField(this.dataTypeRelation.filterField_refid);
        }
        if (this.hasExtends()) {
            GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
            GOT_DataTypeString extends_DataTypeString = (GOT_DataTypeString) gotManager.getEntity(this.extends_refid);
            return extends_DataTypeString.getRefFilterField();
        }
        return null;
    }

    /**
     * Passes formLookup_refid to the manager as is, with no blank check, and does not consult the
     * parent.
     */
    public GOT_Form getFormLookupRefForm() {
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        return gotManager.getForm(this.formLookup_refid);
    }

    public boolean getFilterSysActive() {
        return this.filterSysActive;
    }
}
