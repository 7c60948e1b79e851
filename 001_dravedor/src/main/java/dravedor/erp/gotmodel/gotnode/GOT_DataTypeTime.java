package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * Time type whose regular and displayStyle can be inherited from its extends entity.
 */
public class GOT_DataTypeTime extends GOT_DataType {

    protected String regular;
    protected String displayStyle;

    @Override
    public DravedorDataType getDravedorDataType() {
        return DravedorDataType.TypeTime;
    }

    /**
     * Only null inherits; a blank value is kept. The cast fails if the parent is of another type.
     */
    public String getRegular() {
        if (this.regular != null) {
            return this.regular;
        } else {
            GOT_DataTypeTime extendsEntity = (GOT_DataTypeTime)this.getExtendsEntity();
            if (extendsEntity != null) {
                return extendsEntity.getRegular();
            }
        }
        return "";
    }

    public String getDisplayStyle() {
        if (this.displayStyle != null) {
            return this.displayStyle;
        } else {
            GOT_DataTypeTime extendsEntity = (GOT_DataTypeTime)this.getExtendsEntity();
            if (extendsEntity != null) {
                return extendsEntity.getDisplayStyle();
            }
        }
        return "";
    }
}
