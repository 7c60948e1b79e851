/*
 * Each instance looks up the GOT decimal data type registered for its own runtime class and copies
 * that type's number of decimals and round-off mode. setValue then stores each value rounded to
 * that scale with that mode. Both fields are set in the no-arg constructor, which must run before
 * any setValue.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeDecimal;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Holds a decimal value shaped by the GOT data type of the concrete subclass: rounded to its
 * number of decimals with its RoundOff mode.
 */
public class DravedorDecimal
{
    /** 字段数据 **/
    private BigDecimal value;

    /** 小数位数，-1表示未设置 **/
    protected int NumOfDecimals;

    /** 舍入方式 **/
    protected RoundingMode RoundOff;

    public DravedorDecimal()
    {
        String dataTypeId = GOTHelper.getEntityId(getClass());
        GOT_DataType dataType = ObjectContainer.getInstance(GOTManager.class).getDataType(dataTypeId);
        // A data type of another kind stops construction here, before the cast below could fail
        // with ClassCastException.
        if (dataType.getDravedorDataType() != DravedorDataType.TypeDecimal)
            throw new ERPException(ERPExceptionType.ERROR, //
                    String.format("%s类数据类型与GOT DataType【%s】数据类型不一致", this.getClass().getName(), dataTypeId));

        GOT_DataTypeDecimal dataTypeDecimal = (GOT_DataTypeDecimal) dataType;
        this.NumOfDecimals = dataTypeDecimal.getNumOfDecimals();
        // Each listed GOT round-off value maps to the RoundingMode of the same name; any other
        // value falls to HALF_UP.
        switch (dataTypeDecimal.getRoundOff())
        {
        case HalfDown:
            this.RoundOff = RoundingMode.HALF_DOWN;
            break;
        case HalfEven:
            this.RoundOff = RoundingMode.HALF_EVEN;
            break;
        case Up:
            this.RoundOff = RoundingMode.UP;
            break;
        case Down:
            this.RoundOff = RoundingMode.DOWN;
            break;
        case Ceiling:
            this.RoundOff = RoundingMode.CEILING;
            break;
        case Floor:
            this.RoundOff = RoundingMode.FLOOR;
            break;
        // With UNNECESSARY, setScale throws ArithmeticException when the value has more digits
        // than NumOfDecimals, e.g. 1.234 at two decimals.
        case Unnecessary:
            this.RoundOff = RoundingMode.UNNECESSARY;
            break;
        default:
            this.RoundOff = RoundingMode.HALF_UP;
            break;
        }
    }

    public DravedorDecimal(BigDecimal value)
    {
        // this() must run first so that NumOfDecimals and RoundOff are set before setValue rounds.
        this();
        this.setValue(value);
    }

    public BigDecimal getValue()
    {
        // For an object built with the no-arg constructor, this is null until setValue is called.
        return this.value;
    }

    /**
     * With NumOfDecimals 2, 1.005 is stored as 1.01 under HALF_UP and as 1.00 under HALF_EVEN, and
     * null is stored as 0.00; with -1 the value keeps its own scale.
     */
    public void setValue(BigDecimal value)
    {
        /** 空值存为0 **/
        if (value == null)
            value = BigDecimal.ZERO;

        /** 按小数位数舍入，未设置小数位数时保持原值 **/
        if (this.NumOfDecimals >= 0)
            this.value = value.setScale(this.NumOfDecimals, this.RoundOff);
        else
            this.value = value;
    }
}
