/*
 * Holds a string field value whose length limit, trimming and case rules come from a GOT string
 * data type found by this class's entity id, or from a table field in formatValue. Every non-null
 * value passes through setValue, which trims, checks the length, then converts case. setValue
 * reads the settings fields, so they must be filled in before it runs.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

public class DravedorString
{
    /** 字段数据 **/
    private String value;

    /** 字符大小 **/
    protected String StringSize;

    /** Trim方式 **/
    protected String Trim;

    /** 超出字符串最大限制后的截断方式 **/
    protected String Intercept;

    /** 大小写转换 **/
    protected String ChangeCase;

    public DravedorString()
    {
        // Uses getClass(), so a subclass is looked up by its own entity id. A data type that is
        // not a string type raises an ERROR ERPException.
        String dataTypeId = GOTHelper.getEntityId(getClass());
        GOT_DataType dataType = ObjectContainer.getInstance(GOTManager.class).getDataType(dataTypeId);
        if (dataType.getDravedorDataType() != DravedorDataType.TypeString)
            throw new ERPException(ERPExceptionType.ERROR, //
                    String.format("%s类数据类型与GOT DataType【%s】数据类型不一致", this.getClass().getName(), dataTypeId));

        GOT_DataTypeString dataTypeString = (GOT_DataTypeString) dataType;
        // The settings are kept as strings: the size in decimal, and Trim and ChangeCase as enum
        // names that setValue compares with literals.
        this.StringSize = Integer.toString(dataTypeString.getStringSize());
        this.Trim = dataTypeString.getTrim().name();
        this.ChangeCase = dataTypeString.getChangeCase().name();
    }

    public DravedorString(String value)
    {
        this();
        this.setValue(value);
    }

    public String getValue()
    {
        return this.value;
    }

    public void setValue(String value)
    {
        /** 空值存为空字符串 **/
        if (value == null)
        {
            // Null returns early, so trimming, the length check and case conversion are all
            // skipped.
            this.value = "";
            return;
        }

        /** 默认截断方式为Left **/
        if (this.Intercept == null)
            this.Intercept = "Left";

        // previous is kept so a rejected value can be undone. With size 5 and Trim LeftRight, "
        // abcdef " trims to six characters and is rejected, leaving the old value.
        String previous = this.value;
        this.value = value;

        /** 去除空格 **/
        if ("LeftRight".equals(this.Trim))
            this.value = StringHelper.trimLeftRight(this.value);
        else if ("Through".equals(this.Trim))
            this.value = StringHelper.trimThrough(this.value);
        else if ("Left".equals(this.Trim))
            this.value = StringHelper.trimLeft(this.value);
        else if ("Right".equals(this.Trim))
            this.value = StringHelper.trimRight(this.value);

        /** 超出字符串最大长度时抛出异常 **/
        int intStringSize = Integer.parseInt(this.StringSize);

        // When this throws, value is put back to what it held before this call.
        if (this.value.length() > intStringSize)
        {
            this.value = previous;
            // The length is measured after trimming but before case conversion.
            throw new ERPException(ERPExceptionType.WARN, String.format("字段内容长度超出最大长度%s", this.StringSize));
        }

        /** 大小写转换 **/
        if (!"None".equals(this.ChangeCase))
        {
            // A ChangeCase other than Upper, Lower or None leaves the case unchanged, and so does
            // the null left by the two-argument constructor.
            if ("Upper".equals(this.ChangeCase))
                this.value = this.value.toUpperCase();
            else if ("Lower".equals(this.ChangeCase))
                this.value = this.value.toLowerCase();
        }
    }

    public DravedorString(String value, String stringSize)
    {
        // Skips the GOT lookup, so Trim and ChangeCase stay null and only the length limit
        // applies. A stringSize that Integer.parseInt cannot read throws once a non-null value is
        // set.
        this.StringSize = stringSize;
        this.setValue(value);
    }

    public static String formatValue(GOT_Table.TableFieldString tableField, String value)
    {
        // The value is set only once the field's settings are filled in, so its length is checked
        // after trimming.
        DravedorString gString = new DravedorString(null, Integer.toString(tableField.getStringSize()));
        gString.StringSize = Integer.toString(tableField.getStringSize());
        // Replaces the nulls left by the two-argument constructor with the table field's settings.
        gString.Trim = tableField.getTrim().name();
        gString.ChangeCase = tableField.getChangeCase().name();
        // 按字段的Trim与大小写设置重新格式化
        gString.setValue(value);
        return gString.getValue();
    }
}
