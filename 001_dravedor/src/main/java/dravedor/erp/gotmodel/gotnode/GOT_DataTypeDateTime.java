/*
 * Date-time data type whose format pattern and display style are inherited. Each getter returns
 * this node's value when non-null, otherwise asks the parent recursively, and yields an empty
 * string at the top of the chain.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class GOT_DataTypeDateTime extends GOT_DataType {

    protected String regular;
    protected String displayStyle;

    @Override
    public DravedorDataType getDravedorDataType() {
        return DravedorDataType.TypeDateTime;
    }

    public String getRegular() {
        if (this.regular != null) {
            return this.regular;
        } else {
            // Only a null field defers; an empty string set here is returned as is and stops the
            // walk.
            GOT_DataTypeDateTime extendsEntity = (GOT_DataTypeDateTime)this.getExtendsEntity();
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
            GOT_DataTypeDateTime extendsEntity = (GOT_DataTypeDateTime)this.getExtendsEntity();
            if (extendsEntity != null) {
                return extendsEntity.getDisplayStyle();
            }
        }
        return "";
    }
}
