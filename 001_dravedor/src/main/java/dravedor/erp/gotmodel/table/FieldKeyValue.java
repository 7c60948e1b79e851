/*
 * Holds one SQL column key, its value and its DravedorDataType as a mutable triple.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * 存放在一组Key、Value对象中存放sql 里面的key列，value列的
 * */
public class FieldKeyValue {
    public String key;
    public Object value;
    public DravedorDataType type;
    public FieldKeyValue(String key,Object value,DravedorDataType type){
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public FieldKeyValue(String key,Object value){
        this.key = key;
        this.value = value;
        // Without an explicit type, the value is tagged TypeString.
        this.type = DravedorDataType.TypeString;
    }
}
