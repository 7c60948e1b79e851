/*
 * Long integer data type whose showZero and thousandSeperator flags are inherited. Empty on this
 * node defers to the parent, and the top of the chain supplies the default.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class GOT_DataTypeLong extends GOT_DataType {

    protected String regular;
    protected GOT_Property_Boolean showZero;
    protected GOT_Property_Boolean thousandSeperator;

    @Override
    public DravedorDataType getDravedorDataType() {
        return DravedorDataType.TypeLong;
    }

    public GOT_Property_Boolean getShowZero() {
        if (this.showZero != GOT_Property_Boolean.Empty) {
            return this.showZero;
        } else {
            // The cast requires the parent to be a long type.
            GOT_DataTypeLong extendsDataType = (GOT_DataTypeLong)this.getExtendsEntity();
            if (extendsDataType != null) {
                return extendsDataType.getShowZero();
            }
        }
        return GOT_Property_Boolean.True;
    }

    public GOT_Property_Boolean getThousandSeperator() {
        if (this.thousandSeperator != GOT_Property_Boolean.Empty) {
            return this.thousandSeperator;
        } else {
            GOT_DataTypeLong extendsDataType = (GOT_DataTypeLong)this.getExtendsEntity();
            if (extendsDataType != null) {
                return extendsDataType.getThousandSeperator();
            }
        }
        // Unlike the decimal type, thousands separators default to False for longs, while showZero
        // defaults to True.
        return GOT_Property_Boolean.False;
    }
}
