/*
 * Date data type whose format pattern and display style fall back along the extends chain. A null
 * value on this node defers to the parent, and an empty string is the result when no node in the
 * chain sets one.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class GOT_DataTypeDate extends GOT_DataType {

    protected String regular;
    protected String displayStyle;

    @Override
    public DravedorDataType getDravedorDataType() {
        return DravedorDataType.TypeDate;
    }

    public String getRegular() {
        if (this.regular != null) {
            return this.regular;
        } else {
            // The cast assumes the parent is also a date type.
            GOT_DataTypeDate extendsEntity = (GOT_DataTypeDate)this.getExtendsEntity();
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
            GOT_DataTypeDate extendsEntity = (GOT_DataTypeDate)this.getExtendsEntity();
            if (extendsEntity != null) {
                return extendsEntity.getDisplayStyle();
            }
        }
        return "";
    }
}
