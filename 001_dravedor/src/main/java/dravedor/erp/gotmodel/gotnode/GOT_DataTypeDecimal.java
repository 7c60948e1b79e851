/*
 * Decimal data type whose formatting settings are inherited along the extends chain. Each getter
 * returns its own field when set, otherwise recurses into the parent from getExtendsEntity, and
 * falls back to a fixed default at the top. Unset is marked per field: -1 for the two counts,
 * Empty for the enum-typed flags, and a blank string for the pattern and style.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import org.apache.commons.lang.StringUtils;

public class GOT_DataTypeDecimal extends GOT_DataType {

    protected int numOfDecimals;
    protected GOT_Property_RoundOff roundOff;
    protected String regular;
    protected GOT_Property_Boolean showZero;
    protected GOT_Property_Boolean thousandSeperator;
    protected int displayDecimals;
    protected String displayStyle;

    @Override
    public DravedorDataType getDravedorDataType() {
        return DravedorDataType.TypeDecimal;
    }

    /**
     * Narrows the parent to a decimal type, so every getter below can recurse without casting. It
     * returns null when there is no parent and throws an ERPException naming this node's id when
     * the parent is some other type.
     */
    @Override
    public GOT_DataTypeDecimal getExtendsEntity() {
        GOT_Entity entity = super.getExtendsEntity();
        if (entity == null) {
            return null;
        }
        if (entity instanceof GOT_DataTypeDecimal) {
            return (GOT_DataTypeDecimal)entity;
        }
        throw new ERPException(ERPExceptionType.ERROR, String.format("DataType【%s】继承实体类型不匹配", this.getId()));
    }

    /**
     * With -1 here and no parent, that -1 itself is returned, so -1 is the result when no node in
     * the chain sets a count.
     */
    public int getNumOfDecimals() {
        if (this.numOfDecimals != -1) {
            return this.numOfDecimals;
        } else {
            GOT_Entity extends_entity = this.getExtendsEntity();
            if (extends_entity instanceof GOT_DataTypeDecimal) {
                return ((GOT_DataTypeDecimal)extends_entity).getNumOfDecimals();
            }
        }
        return this.numOfDecimals;
    }

    public GOT_Property_RoundOff getRoundOff() {
        if (this.roundOff != GOT_Property_RoundOff.Empty) {
            return this.roundOff;
        }
        GOT_DataTypeDecimal extens_entity = this.getExtendsEntity();
        if (extens_entity != null) {
            return extens_entity.getRoundOff();
        }
        // Rounding defaults to HalfUp when the whole chain leaves it Empty.
        return GOT_Property_RoundOff.HalfUp;
    }

    public String getRegular() {
        // Blank counts as unset here, so a whitespace-only pattern defers to the parent, unlike
        // the null check used by the date types.
        if (StringUtils.isNotBlank(this.regular)) {
            return this.regular;
        }
        GOT_DataTypeDecimal extends_entity = this.getExtendsEntity();
        if (extends_entity != null) {
            return extends_entity.getRegular();
        }
        return "";
    }

    public GOT_Property_Boolean getShowZero() {
        if (this.showZero != GOT_Property_Boolean.Empty) {
            return this.showZero;
        }
        GOT_DataTypeDecimal extens_entity = this.getExtendsEntity();
        if (extens_entity != null) {
            return extens_entity.getShowZero();
        }
        // For decimals both showZero and thousandSeperator default to True.
        return GOT_Property_Boolean.True;
    }

    public GOT_Property_Boolean getThousandSeperator() {
        if (this.thousandSeperator != GOT_Property_Boolean.Empty) {
            return this.thousandSeperator;
        }
        GOT_DataTypeDecimal extens_entity = this.getExtendsEntity();
        if (extens_entity != null) {
            return extens_entity.getThousandSeperator();
        }
        return GOT_Property_Boolean.True;
    }

    public int getDisplayDecimals() {
        if (this.displayDecimals != -1) {
            return this.displayDecimals;
        }
        GOT_DataTypeDecimal extens_entity = this.getExtendsEntity();
        if (extens_entity != null) {
            return extens_entity.getDisplayDecimals();
        }
        // -1 is returned when no node sets displayDecimals.
        return -1;
    }

    public String getDisplayStyle() {
        if (StringUtils.isNotBlank(this.displayStyle)) {
            return this.displayStyle;
        }
        GOT_DataTypeDecimal extends_entity = this.getExtendsEntity();
        if (extends_entity != null) {
            return extends_entity.getDisplayStyle();
        }
        return "";
    }
}
